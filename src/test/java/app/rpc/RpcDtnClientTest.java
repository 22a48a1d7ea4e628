/*
 * Tests RPC calls that go through the tunnel when a request has rpcFlag set, and the conversion of
 * an RpcResponse into an Apache HttpResponse. Requests are built as OriginRequest objects, turned
 * into workers by HttpWorkerFactory and run with call(). A GatewayStandIn answers tunnelled calls,
 * while a ServerSocket that never replies keeps a send blocked so that abort() can be checked.
 * toHttpResponse is called directly on the RpcDtnClient singleton.
 */
package app.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import attr.AttrCache;

import gateway.GatewayStandIn;

import http.BaseHttpWorker;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import response.RpcResponse;
import util.RetryManager;

@RunWith(RobolectricTestRunner.class)
public class RpcDtnClientTest {
    private final HttpWorkerFactory factory = new HttpWorkerFactory(RuntimeEnvironment.getApplication());

    @Test
    public void tunnelledCallComesBackAsHttpResponse() throws Exception {
        try (GatewayStandIn gateway = new GatewayStandIn("test.tunnel")) {
            OriginRequest request = new OriginRequest(gateway.url());
            request.rpcFlag = true;
            request.addHeader("AppId", "TUNNEL_APP");
            request.setOperationType("test.tunnel");
            request.setBodyBytes("{\"t\":1}".getBytes(StandardCharsets.UTF_8));
            BaseHttpWorker worker = factory.createWorker(request);
            HttpResponse response = worker.call();

            assertEquals(200, response.getStatusLine().getStatusCode());
            assertEquals("{\"t\":1}", EntityUtils.toString(response.getEntity()));
            assertEquals("gateway-stand-in", response.getFirstHeader("gwType").getValue());
            // NETTUNNEL marks the tunnel path, and REQ_SIZE is the body length: {"t":1} is 7
            // bytes.
            assertEquals("dtn", worker.netContext.getMonitor().get("NETTUNNEL"));
            assertEquals("7", worker.netContext.getMonitor().get("REQ_SIZE"));
            // The gateway's answer marks the operation retryable and caches attributes under
            // AppId, underscore and operation type, here at version 1.
            assertTrue(RetryManager.getInstance().isRetryable("test.tunnel", false));
            assertEquals(1, AttrCache.getInstance().get("TUNNEL_APP_test.tunnel").getVersion());
        }
    }

    @Test
    public void abortingTheOriginRequestEndsTheBlockedSendAfterTheEarlierInterceptor() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            OriginRequest request = new OriginRequest("http://127.0.0.1:" + silent.getLocalPort() + "/gateway.do");
            request.rpcFlag = true;
            request.setOperationType("test.cancel");
            request.setTimeoutMs(60000);
            AtomicBoolean earlierRanFirst = new AtomicBoolean();
            // A one-element array lets the interceptor lambda read the future, which is only
            // assigned after submit returns.
            Future<HttpResponse>[] call = new Future[1];
            // The interceptor stores true when it runs while the call is still in progress.
            request.setInterceptor(() -> earlierRanFirst.set(!call[0].isDone()));
            call[0] = executor.submit(factory.createWorker(request));
            silent.setSoTimeout(10000);
            try (Socket accepted = silent.accept()) {
                // Reading one byte blocks until the request starts arriving, so abort() hits a
                // send already in flight; this server never answers.
                accepted.getInputStream().read();
                long start = System.nanoTime();
                request.abort();
                try {
                    // Abort must end the call with an exception well inside the 60 s request
                    // timeout: under 5 s, measured from abort().
                    call[0].get(10, TimeUnit.SECONDS);
                    fail("the aborted send must end with an exception");
                } catch (ExecutionException expected) {
                    assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) < 5000);
                }
                assertTrue(earlierRanFirst.get());
            }
        } finally {
            executor.shutdownNow();
        }
    }

    @Test
    public void toHttpResponseKeepsHeadersAndGivesTheEntityOnlyWithABody() throws Exception {
        Header[] headers = {new BasicHeader("ETag", "e1"), new BasicHeader("Content-Type", "text/plain"),
                new BasicHeader("Content-Encoding", "identity"), new BasicHeader("content-length", "5")};
        AtomicBoolean closed = new AtomicBoolean();
        // For a 304 with an empty body stream, the response has no entity, keeps all four headers
        // and closes the stream.
        HttpResponse notModified = RpcDtnClient.getInstance().toHttpResponse(
                new RpcResponse(304, "Not Modified", headers, new ByteArrayInputStream(new byte[0]) {
                    @Override
                    public void close() {
                        closed.set(true);
                    }
                }));
        assertEquals(304, notModified.getStatusLine().getStatusCode());
        assertNull(notModified.getEntity());
        assertEquals(4, notModified.getAllHeaders().length);
        assertTrue("the empty body stream of a 304 is released", closed.get());

        HttpEntity entity = RpcDtnClient.getInstance().toHttpResponse(new RpcResponse(200, "OK", headers,
                new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)))).getEntity();
        // Entity length, type and encoding come from the headers, and the lowercase content-length
        // still counts.
        assertEquals(5, entity.getContentLength());
        assertEquals("text/plain", entity.getContentType().getValue());
        assertEquals("identity", entity.getContentEncoding().getValue());
        assertEquals("hello", EntityUtils.toString(entity));

        // 3000000000 is larger than Integer.MAX_VALUE and yields an unknown length of -1, as does
        // a missing Content-Length.
        Header[] badLength = {new BasicHeader("Content-Length", "3000000000")};
        assertEquals(-1, RpcDtnClient.getInstance().toHttpResponse(new RpcResponse(200, "OK", badLength,
                new ByteArrayInputStream(new byte[0]))).getEntity().getContentLength());
        assertEquals(-1, RpcDtnClient.getInstance().toHttpResponse(new RpcResponse(200, "OK", new Header[0],
                new ByteArrayInputStream(new byte[0]))).getEntity().getContentLength());
    }
}
