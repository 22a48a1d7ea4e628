/*
 * Runs every feature end to end against a GatewayStandIn on loopback and prints, for each call,
 * the status, the body, the sent and received headers and the sorted monitor map. run() drives the
 * steps in a fixed order. Plain RPC calls, link choice, self-encryption, error codes and the
 * tunnel share one gateway, which is closed before the cancel step uses its own silent socket and
 * before the config step, which needs no server. Several steps set static switches such as
 * SpdyUtils.spdySupported, SelfEncryptConfig.gwWhiteList and ConfigSource.switchGroup, some of
 * which later steps still see.
 */
package example;

import app.dtn.DtnConfig;
import app.dtn.DtnConfigListener;
import app.rpc.HttpWorkerFactory;
import app.rpc.OriginRequest;

import attr.AttrCache;

import common.ConfigSource;

import config.DtnConfigKey;

import crypto.SelfEncryptConfig;

import gateway.GatewayStandIn;

import http.BaseHttpWorker;

import ipc.RpcBlackList;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import network.SpdyUtils;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import util.ConfigCenter;
import util.ConfigKeys;
import util.RetryManager;

/**
 * The library's start, run with "mvn -q test -Dtest=Example": every job against the gateway
 * stand-in on 127.0.0.1, printing what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private final HttpWorkerFactory factory = new HttpWorkerFactory(RuntimeEnvironment.getApplication());
    /**
     * Set by run() for the length of its try block; request() builds every URL from it.
     */
    private GatewayStandIn gateway;

    @Test
    public void run() throws Exception {
        try (GatewayStandIn gateway = new GatewayStandIn("demo.user.query")) {
            this.gateway = gateway;
            rpcCalls();
            linkChoice();
            selfEncryption();
            errorCode();
            tunnel();
        }
        // These two steps run after the gateway is closed: cancel uses its own socket, and
        // transportConfig only touches ConfigCenter.
        cancel();
        transportConfig();
    }

    private OriginRequest request(String operationType, String id, String body) {
        OriginRequest request = new OriginRequest(gateway.url());
        request.addHeader("AppId", "DEMO_APP");
        request.setOperationType(operationType);
        request.addParam("id", id);
        // The UUID param ends up in TRACE_INFO, and id in the RpcId and TRACEID headers.
        request.addParam("UUID", "uuid-" + id);
        request.setBodyBytes(body.getBytes(StandardCharsets.UTF_8));
        return request;
    }

    private BaseHttpWorker run(OriginRequest request) throws Exception {
        BaseHttpWorker worker = factory.createWorker(request);
        HttpResponse response = worker.call();
        byte[] body = EntityUtils.toByteArray(response.getEntity());
        System.out.println("  status " + response.getStatusLine().getStatusCode() + ", body: " + text(body));
        System.out.println("  sent headers: " + Arrays.toString(request.getRawRequest().getAllHeaders()));
        System.out.println("  response headers: " + Arrays.toString(response.getAllHeaders()));
        // A TreeMap sorts the monitor keys, so the printed order is stable.
        System.out.println("  monitor: " + new TreeMap<>(worker.netContext.getMonitor()));
        return worker;
    }

    /** The body as text, or its size when it is cipher text. */
    private static String text(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        // Any character outside printable ASCII 32 to 126, a newline included, makes the whole
        // body count as cipher text; for example {"user":41} prints as is.
        return text.chars().allMatch(c -> c >= ' ' && c < 127) ? text : body.length + " bytes of cipher text";
    }

    private void rpcCalls() throws Exception {
        System.out.println("== 1. RPC calls through HttpWorkerFactory to " + gateway.url());
        for (String id : new String[] {"41", "42"}) {
            System.out.println("call id=" + id + " of demo.user.query (retryable at the gateway)");
            // The first call sends Retryable2 and rpc-attr-version as "0". The gateway's answer
            // registers the operation, so the second call sends "1" for both.
            run(request("demo.user.query", id, "{\"user\":" + id + "}"));
        }
        System.out.println("RetryManager holds demo.user.query: "
                + RetryManager.getInstance().isRetryable("demo.user.query", false));
        System.out.println("AttrCache DEMO_APP_demo.user.query version: "
                + AttrCache.getInstance().get("DEMO_APP_demo.user.query").getVersion());
        // Registered beforehand, so the call sends Retryable2 "1". The gateway was built for
        // demo.user.query, and a "0" answer from it removes the operation, which the next print
        // shows.
        RetryManager.getInstance().addRetry("demo.user.update");
        System.out.println("call of demo.user.update (not retryable at the gateway), in RetryManager before it");
        run(request("demo.user.update", "43", "{}"));
        System.out.println("RetryManager holds demo.user.update: "
                + RetryManager.getInstance().isRetryable("demo.user.update", false));
    }

    private void linkChoice() throws Exception {
        System.out.println("== 1. link choice");
        ConfigCenter.getInstance().putConfig(DtnConfigKey.GO_SPDY_APIS, "demo.user.query,demo.user.list");
        // The block list must be non-blank for GO_SPDY_APIS to take effect. demo.user.list then
        // gets linkType 2 without SPDY support and 4 with it.
        ConfigCenter.getInstance().putConfig(ConfigKeys.getBlockListKey(), "demo.block");
        System.out.println("GO_SPDY_APIS names the API, SPDY unsupported: linkType "
                + runQuiet("demo.user.list").netContext.linkType);
        SpdyUtils.spdySupported = true;
        System.out.println("GO_SPDY_APIS names the API, SPDY supported: linkType "
                + runQuiet("demo.user.list").netContext.linkType);
        // G1 is in the IPC gray list but not the all-RPC one, so the blacklisted operation gets
        // ipcGoSpdy and linkType 4, while globalGoSpdy stays false.
        ConfigSource.switchGroup = "G1";
        ConfigCenter.getInstance().putConfig(DtnConfigKey.IPC_ERROR_GO_SPDY, "G1,G2");
        ConfigCenter.getInstance().putConfig(DtnConfigKey.IPC_ERROR_ALL_RPC_GO_SPDY, "G2");
        RpcBlackList.operationTypes.add("demo.ipc.failed");
        RpcBlackList.enabledForAll = true;
        BaseHttpWorker worker = runQuiet("demo.ipc.failed");
        System.out.println("group G1, IPC gray G1,G2, all-RPC gray G2: linkType " + worker.netContext.linkType
                + ", ipcGoSpdy " + worker.netContext.ipcGoSpdy + ", globalGoSpdy " + worker.netContext.globalGoSpdy);
        // Moving the all-RPC gray list to G1 gives globalGoSpdy to an operation that is not
        // blacklisted.
        ConfigCenter.getInstance().putConfig(DtnConfigKey.IPC_ERROR_ALL_RPC_GO_SPDY, "G1");
        worker = runQuiet("demo.other");
        System.out.println("all-RPC gray G1: linkType " + worker.netContext.linkType
                + ", ipcGoSpdy " + worker.netContext.ipcGoSpdy + ", globalGoSpdy " + worker.netContext.globalGoSpdy);
        // SPDY support and the blacklist switch are turned off again before the encryption step.
        SpdyUtils.spdySupported = false;
        RpcBlackList.enabledForAll = false;
    }

    private BaseHttpWorker runQuiet(String operationType) throws Exception {
        // Calls without printing and returns the worker so its netContext link fields can be read.
        BaseHttpWorker worker = factory.createWorker(request(operationType, "50", "{}"));
        worker.call();
        return worker;
    }

    private void selfEncryption() throws Exception {
        System.out.println("== 2. self-encryption");
        // White-listing the loopback host lets the per-request encryption flag take effect for
        // POST, while GET stays plain.
        SelfEncryptConfig.gwWhiteList.add("127.0.0.1");
        for (String method : new String[] {"POST", "GET"}) {
            OriginRequest request = request("demo.pay.submit", "60", "{\"amount\":100}");
            request.method = method;
            request.encryptEnabled = true;
            request.encryptKey = "demo-key";
            request.appKey = "demo-app-key";
            request.appSecret = "demo-app-secret";
            System.out.println(method + " with encryption enabled on the request:");
            BaseHttpWorker worker = run(request);
            // Reads back the body the worker held for sending; POST cipher text is printed by
            // text() as a byte count.
            byte[] sent = EntityUtils.toByteArray(((HttpEntityEnclosingRequest) worker.getHttpRequest()).getEntity());
            System.out.println("  body sent: " + text(sent));
        }
        SelfEncryptConfig.enabled = false;
    }

    private void errorCode() throws Exception {
        System.out.println("== 1. U_ERR_CODE of a failed call (nothing listens on the port)");
        for (boolean deviceCheck : new boolean[] {false, true}) {
            // Port 9 on loopback has no listener, so every call fails. The catch then prints the
            // exception and the monitor, whose U_ERR_CODE shows how deviceCheck changes the chosen
            // code.
            OriginRequest request = new OriginRequest("http://127.0.0.1:9/gateway.do");
            request.setOperationType("demo.user.query");
            request.deviceCheck = deviceCheck;
            BaseHttpWorker worker = factory.createWorker(request);
            try {
                worker.call();
            } catch (Exception e) {
                System.out.println("  deviceCheck " + deviceCheck + ": " + e + "\n  monitor: "
                        + new TreeMap<>(worker.netContext.getMonitor()));
            }
        }
    }

    private void tunnel() throws Exception {
        System.out.println("== 3. the same RPC through the tunnel (rpcFlag)");
        OriginRequest request = request("demo.tunnel.query", "70", "{\"via\":\"tunnel\"}");
        // rpcFlag sends the call through the tunnel, which the monitor marks with NETTUNNEL "dtn";
        // attributes are cached under DEMO_APP_demo.tunnel.query as for a direct call.
        request.rpcFlag = true;
        run(request);
        System.out.println("AttrCache DEMO_APP_demo.tunnel.query version: "
                + AttrCache.getInstance().get("DEMO_APP_demo.tunnel.query").getVersion());
    }

    private void cancel() throws Exception {
        System.out.println("== 4. cancel while the tunnel send blocks (the server never answers)");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // An ephemeral loopback port with a backlog of 1. The server accepts but never
            // answers, and the 60 s timeout is far longer than the wait after abort().
            OriginRequest request = new OriginRequest("http://127.0.0.1:" + silent.getLocalPort() + "/gateway.do");
            request.rpcFlag = true;
            request.setOperationType("demo.tunnel.cancel");
            request.setTimeoutMs(60000);
            request.setInterceptor(() -> System.out.println("  the app's own interceptor ran"));
            // The worker runs on the executor so that this thread can accept the connection, wait
            // for the first byte and then abort.
            Future<HttpResponse> call = executor.submit(factory.createWorker(request));
            try (Socket accepted = silent.accept()) {
                // Blocks until the request starts arriving, so abort() hits a send already in
                // progress.
                accepted.getInputStream().read();
                long start = System.nanoTime();
                request.abort();
                try {
                    // An aborted send ends in ExecutionException, and the printed time is measured
                    // from abort(); shutdownNow in finally interrupts a call still pending.
                    call.get(10, TimeUnit.SECONDS);
                } catch (ExecutionException e) {
                    System.out.println("  the send ended " + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
                            + " ms after abort(): " + e.getCause());
                }
            }
        } finally {
            executor.shutdownNow();
        }
    }

    private void transportConfig() {
        System.out.println("== 5. transport config through ConfigCenter");
        // An anonymous listener that prints each applied config from the inherited config and
        // pendingUpdate fields.
        DtnConfigListener listener = new DtnConfigListener() {
            @Override
            public String getKey() {
                return "demo_dtn_config";
            }

            @Override
            public void applyConfig() {
                System.out.println("  applyConfig: dtnSwitch " + config.dtnSwitch + ", quicSupport " + config.quicSupport
                        + ", quicBiz " + config.quicBiz + ", quicBizPrefix " + config.quicBizPrefix
                        + ", saveTicket " + config.saveTicket + ", saveTicketDot " + config.saveTicketDot
                        + ", startTimeout " + config.startTimeout + ", pendingUpdate " + pendingUpdate);
                // Preconnecting runs from inside applyConfig only when the parsed config has
                // preconnectionWhenInit set; each entry under the Dtn2Preconnect tag is printed
                // with its message and throwable.
                if (config.preconnectionWhenInit) {
                    System.out.println("== 6. preconnect at init (offline)");
                    preconnectWhenInit(true);
                    ShadowLog.getLogsForTag("Dtn2Preconnect").forEach(log -> System.out.println("  " + log.msg
                            + ": " + log.throwable));
                }
            }
        };
        // Set before registering, because parsing into a null config fails and skips applyConfig.
        listener.config = new DtnConfig();
        ConfigCenter.getInstance().addListener(listener);
        // "media*" lands in quicBizPrefix under "media", ".example.com" in saveTicketDot and
        // api.example.org in saveTicket; startTimeout, absent from the value, keeps its default.
        ConfigCenter.getInstance().putConfig("demo_dtn_config", "{\"dtn_switch\":\"64\",\"preconnection_when_init\":\"1\","
                + "\"quic\":{\"quic_support\":{\"gw.example.com\":\"64\",\"img.example.com\":\"0\"},"
                + "\"biz\":{\"pay\":\"64\",\"media*\":\"64\"}},\"third\":{\"save_ticket\":[\".example.com\",\"api.example.org\"]}}");
        // After a successful apply, pendingUpdate is false.
        System.out.println("after the value: pendingUpdate " + listener.pendingUpdate);
        listener.pendingUpdate = true;
        // A truncated value keeps dtnSwitch true and clears pendingUpdate without calling
        // applyConfig.
        ConfigCenter.getInstance().putConfig("demo_dtn_config", "{\"dtn_switch\":");
        System.out.println("malformed value: dtnSwitch still " + listener.config.dtnSwitch + ", pendingUpdate "
                + listener.pendingUpdate);
        listener.pendingUpdate = true;
        // An empty value is ignored, and pendingUpdate stays true.
        ConfigCenter.getInstance().putConfig("demo_dtn_config", "");
        System.out.println("empty value: pendingUpdate " + listener.pendingUpdate);
        // Only the listener's own key reaches it, so dtnSwitch stays true.
        ConfigCenter.getInstance().putConfig("another_key", "{\"dtn_switch\":\"0\"}");
        System.out.println("value under another key: dtnSwitch still " + listener.config.dtnSwitch);
    }
}
