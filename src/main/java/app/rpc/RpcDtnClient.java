/*
 * Sends an HTTP request through the engine's RpcRequest path and converts the resulting
 * RpcResponse back into an Apache HttpResponse. execute reads the NetContext and OriginRequest
 * from the HttpContext and builds a stream-mode RpcRequest. It copies the headers and body into it
 * and installs a CancelForwarder on the OriginRequest, so cancelling the original also aborts the
 * RpcRequest. HttpEngine then sends it, and toHttpResponse rebuilds the status, headers and a
 * streaming entity, which is logged before being returned. getInstance lazily creates one shared
 * instance, and checked exceptions are rethrown unchecked through sneakyThrow.
 */
package app.rpc;

import context.NetContext;

import engine.HttpEngine;
import engine.RpcRequest;

import http.BaseRequest;
import http.Canceller;

import java.io.InputStream;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import response.RpcResponse;

import util.AppLog;
import util.MonitorUtils;
import util.RequestLogger;
import util.StringUtils;

public class RpcDtnClient {
    /**
     * Log tag; getTag returns this same field, so CancelForwarder and the class log under one
     * name.
     */
    public static String TAG = "RpcDtnClient";

    /**
     * Canceller that chains an earlier canceller with aborting a request, so replacing a request's
     * interceptor does not lose the previous one.
     */
    public static class CancelForwarder implements Canceller {
        public Canceller parentInterceptor;
        public BaseRequest httpUrlRequest;

        public CancelForwarder(Canceller parentInterceptor, BaseRequest httpUrlRequest) {
            this.parentInterceptor = parentInterceptor;
            this.httpUrlRequest = httpUrlRequest;
        }

        @Override
        public void cancel() {
            // The parent is cancelled first; a failure there is only logged, so the abort below
            // still runs.
            if (parentInterceptor != null) {
                try {
                    parentInterceptor.cancel();
                } catch (Throwable t) {
                    AppLog.printError(RpcDtnClient.getTag(), "failed parentInterceptor. exception = " + t.toString(), t);
                }
            }
            // With no request there is nothing to abort, and the parent has already been handled
            // above.
            if (httpUrlRequest == null) {
                return;
            }
            try {
                httpUrlRequest.abort();
            } catch (Throwable t) {
                AppLog.printError(RpcDtnClient.getTag(), "failed httpUrlRequest cancel. exception = " + t.toString(), t);
            }
        }
    }

    /**
     * Precondition: the context must hold a NetContext under "NET_CONTEXT" and an OriginRequest
     * under "originRequest", otherwise the casts or the calls below fail.
     */
    public HttpResponse execute(HttpRequest httpRequest, HttpHost httpHost, HttpContext httpContext) {
        NetContext netContext = (NetContext) httpContext.getAttribute("NET_CONTEXT");
        OriginRequest originRequest = (OriginRequest) httpContext.getAttribute("originRequest");
        // Marks the monitor record so this request's metrics show it went through the dtn tunnel.
        MonitorUtils.putItem(netContext.getMonitor(), "NETTUNNEL", "dtn");
        RpcRequest rpcRequest = new RpcRequest(originRequest.getUrl());
        rpcRequest.setStreamMode(true);
        rpcRequest.addParam("bizId","RPC");
        // The RpcId header is forwarded with a prefix, e.g. value "42" becomes "rpcid=42"; without
        // the header no RPC id is set.
        Header rpcIdHeader = httpRequest.getFirstHeader("RpcId");
        if (rpcIdHeader != null) {
            rpcRequest.setRpcId("rpcid=" + rpcIdHeader.getValue());
        }
        // Only a positive timeout is copied; 0 or a negative value leaves the RpcRequest's own
        // default.
        if (originRequest.getTimeoutMs() > 0) {
            rpcRequest.setTimeoutMs(originRequest.getTimeoutMs());
        }
        // The existing interceptor is wrapped rather than dropped, and this happens before send so
        // that a cancel issued while send is blocking reaches the RpcRequest.
        Canceller parentInterceptor = originRequest.getInterceptor();
        originRequest.setInterceptor(new CancelForwarder(parentInterceptor, rpcRequest));
        rpcRequest.setRetryable(originRequest.retryable);
        rpcRequest.setOperationType(originRequest.getOperationType());
        // Headers go in before the body; both must be in place before HttpEngine sends the
        // request.
        copyHeaders(httpRequest, rpcRequest);
        copyRequestBody(httpRequest, rpcRequest, netContext);
        RpcResponse rpcResponse = HttpEngine.getInstance().send(rpcRequest);
        HttpResponse httpResponse = toHttpResponse(rpcResponse);
        RequestLogger.logResponse(httpHost, httpRequest, httpResponse, httpContext);
        return httpResponse;
    }

    /**
     * Copies every header whose name is non-empty, lowercasing the name with Locale.US, e.g.
     * "Content-Type" becomes "content-type"; null or empty names are skipped with a warning.
     */
    public static void copyHeaders(HttpRequest httpRequest, RpcRequest rpcRequest) {
        for (Header header : httpRequest.getAllHeaders()) {
            if (StringUtils.isNullOrEmpty(header.getName())) {
                AppLog.warn(TAG, "O, headerKey is null.");
            } else {
                rpcRequest.addHeader(header.getName().toLowerCase(Locale.US), header.getValue());
            }
        }
    }

    /**
     * Only entity-enclosing requests such as POST or PUT can carry a body; any other request
     * yields null, meaning no body.
     */
    public static HttpEntity getRequestEntity(HttpRequest httpRequest) {
        if (httpRequest instanceof HttpEntityEnclosingRequest) {
            return ((HttpEntityEnclosingRequest) httpRequest).getEntity();
        } else {
            return null;
        }
    }

    /**
     * Does nothing when there is no entity; otherwise it sets either the body bytes or the body
     * stream and records the request size.
     */
    public static void copyRequestBody(HttpRequest httpRequest, RpcRequest rpcRequest, NetContext netContext) {
        try {
            final HttpEntity entity = getRequestEntity(httpRequest);
            if (entity == null) {
                return;
            }

            // A ByteArrayEntity is copied whole as bytes; every other entity is handed over as its
            // content stream without buffering.
            if (entity instanceof ByteArrayEntity) {
                rpcRequest.setBodyBytes(EntityUtils.toByteArray(entity));
            } else {
                rpcRequest.setBodyStream(entity.getContent());
            }

            // REQ_SIZE is the entity's declared length as text, e.g. 512 gives "512"; an entity of
            // unknown length reports a negative value.
            netContext.getMonitor().put("REQ_SIZE", entity.getContentLength() + "");
        } catch (Throwable t) {
            // IOExceptions from reading the entity leave as-is, without a checked throws clause.
            throw sneakyThrow(t);
        }
    }

    /**
     * Shared instance set by getInstance.
     */
    public static RpcDtnClient instance;

    /**
     * Lazy singleton: the unlocked check serves the common case, and the second check inside the
     * lock stops two racing threads from each creating an instance.
     */
    public static RpcDtnClient getInstance() {
        if (instance != null) return instance;
        synchronized (RpcDtnClient.class) {
            if (instance != null) return instance;
            instance = new RpcDtnClient();
        }
        return instance;
    }

    /**
     * Status code and reason phrase are carried over under HTTP/1.1, whatever version the RPC
     * layer used.
     */
    public final BasicHttpResponse toHttpResponse(RpcResponse rpcResponse) {
        try {
            int statusCode = rpcResponse.getStatusCode();
            String reasonPhrase = rpcResponse.getReasonPhrase();
            BasicHttpResponse httpResponse = new BasicHttpResponse(HttpVersion.HTTP_1_1, statusCode, reasonPhrase);

            InputStream inputStream = rpcResponse.getBodyStream();

            // A 304 with no readable bytes gets only headers and no entity, and its body stream is
            // closed to release the connection. available() counts only bytes readable without
            // blocking, so a slow stream may also end up here.
            if (statusCode == HttpStatus.SC_NOT_MODIFIED && inputStream.available() == 0) {
                // Headers are copied in order until the first one with a null name; the rest are
                // not copied.
                for (Header h : rpcResponse.getHeaders().getAllHeaders()) {
                    if (h.getName() == null) {
                        break;
                    } else {
                        httpResponse.addHeader(h);
                    }
                }

                inputStream.close();
                return httpResponse;
            }

            // A length of -1 tells InputStreamEntity that the length is unknown, so the body is
            // read until the stream ends.
            int contentLength = getIntHeader(rpcResponse, "content-length", -1);
            InputStreamEntity entity = new InputStreamEntity(inputStream, contentLength);
            // Every header copied goes onto the response, and Content-Type and Content-Encoding
            // also go onto the entity, so code reading the entity sees the media type and
            // encoding.
            for (Header h : rpcResponse.getHeaders().getAllHeaders()) {
                String name = h.getName();
                if (name == null) {
                    break;
                } else {
                    httpResponse.addHeader(h);
                    if (name.equalsIgnoreCase("Content-Type")) {
                        entity.setContentType(h);
                    } else if (name.equalsIgnoreCase("Content-Encoding")) {
                        entity.setContentEncoding(h);
                    }
                }
            }
            httpResponse.setEntity(entity);
            return httpResponse;
        } catch (Throwable t) {
            // Failures such as an IOException from available() propagate unchecked to the caller
            // of execute.
            throw sneakyThrow(t);
        }
    }

    /**
     * Parses a header as an int, e.g. "1024" gives 1024; a non-numeric value, or a null from
     * getHeader, makes parseInt throw NumberFormatException, and defValue is returned.
     */
    public int getIntHeader(RpcResponse rpcResponse, String headerName, int defValue) {
        try {
            return Integer.parseInt(rpcResponse.getHeaders().getHeader(headerName));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /**
     * Static access to TAG for the nested CancelForwarder.
     */
    public static String getTag() {
        return TAG;
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown unchanged;
        // the RuntimeException return type only lets callers write "throw sneakyThrow(t)" as a
        // terminating statement.
        throw (T) thrown;
    }
}
