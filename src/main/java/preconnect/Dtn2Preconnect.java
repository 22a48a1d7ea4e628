/*
 * Warms up connections by opening one socket per target, each on its own thread, doing a handshake
 * for TLS targets, and then closing it. start either returns at once or blocks until every attempt
 * has ended; a latch counted down in finally ends that wait even when an attempt throws. Failures
 * are only logged and are never reported to the caller.
 */
package preconnect;

import common.AppLog;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Opens a connection to each target ahead of its first request, so that its DNS answer and TLS
 * session are cached by then. Each attempt runs on its own thread and its result is logged.
 */
public class Dtn2Preconnect {
    private static final String TAG = "Dtn2Preconnect";
    /**
     * Bounds the connect and, for TLS, the reads during the handshake.
     */
    private static final int TIMEOUT_MS = 5000;

    public static class PreconnectTarget {
        public final boolean tls;
        public final String host;

        /** TLS targets use port 443, others port 80, unless the host carries ":port". */
        public PreconnectTarget(boolean tls, String host) {
            this.tls = tls;
            this.host = host;
        }
    }

    public static void start(PreconnectTarget[] targets, boolean waitUntilAllConnected) {
        // An empty array gives a count of zero, so await returns at once.
        CountDownLatch ended = new CountDownLatch(targets.length);
        for (PreconnectTarget target : targets) {
            new Thread(() -> {
                try {
                    connect(target);
                } finally {
                    // Counting down in finally means a failing target cannot leave the waiter
                    // blocked.
                    ended.countDown();
                }
            }, TAG).start();
        }
        if (waitUntilAllConnected) {
            try {
                ended.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can see it; start then returns without
                // waiting further.
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void connect(PreconnectTarget target) {
        // lastIndexOf splits "h:8443" into host h and port 8443; a bare "h" gets 443 for TLS or 80
        // otherwise.
        int colon = target.host.lastIndexOf(':');
        String host = colon < 0 ? target.host : target.host.substring(0, colon);
        // A non-numeric port throws NumberFormatException outside the try and ends the thread, but
        // the finally in start still counts it down.
        int port = colon < 0 ? (target.tls ? 443 : 80) : Integer.parseInt(target.host.substring(colon + 1));
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            if (target.tls) {
                socket.setSoTimeout(TIMEOUT_MS);
                try (SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                        .createSocket(socket, host, port, false)) {
                    // The handshake makes certificate checking and session setup happen now,
                    // without sending any request data.
                    ssl.startHandshake();
                }
            }
            AppLog.i(TAG, "preconnect " + host + ":" + port + " done");
        } catch (Throwable t) {
            AppLog.e(TAG, "preconnect " + host + ":" + port + " failed", t);
        }
    }
}
