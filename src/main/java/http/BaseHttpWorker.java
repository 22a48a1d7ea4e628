/*
 * Template for running one request on the calling thread. call builds an HttpCore request from the
 * BaseRequest, invokes overridable hooks in a fixed order, sends the request over a fresh socket
 * and records any failure in the per-request NetContext monitor. The base hooks do nothing, so
 * protocol headers, encryption, link choice, response handling and logging come from overrides.
 * The hooks share state through the fields netContext, selfEncrypt, httpResponse and the built
 * httpRequest, and each call rebuilds httpRequest.
 */
package http;

import context.NetContext;

import crypto.SelfEncrypt;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLSocketFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.DefaultBHttpClientConnection;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.protocol.ImmutableHttpProcessor;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.util.EntityUtils;

import util.MonitorUtils;

/**
 * Runs one request: builds its HttpRequest, lets the hooks add headers, encrypt the body and
 * choose the link, sends it, then lets the hooks read the response and fill the monitor.
 */
public class BaseHttpWorker implements Callable<HttpResponse> {
    /**
     * The factory that created this worker.
     */
    protected final BaseWorkerFactory factory;
    protected final BaseRequest request;
    /** Where the worker's settings are read from: the request itself. */
    protected final BaseRequest config;
    public final NetContext netContext = new NetContext();
    /**
     * Has to be set before call when isUseSelfEncrypt returns true and the request has a body,
     * because call uses it without a null check.
     */
    public SelfEncrypt selfEncrypt;
    /**
     * Assigned only when the send succeeds; if the send throws, it keeps its earlier value.
     */
    public HttpResponse httpResponse;
    public boolean traceEnabled;
    private HttpRequest httpRequest;

    public BaseHttpWorker(BaseWorkerFactory factory, BaseRequest request) {
        this.factory = factory;
        this.request = request;
        this.config = request;
    }

    @Override
    public HttpResponse call() throws Exception {
        // The full URL includes the encoded params, so the query built below carries them.
        URI uri = URI.create(request.getFullUrl());
        boolean https = "https".equals(uri.getScheme());
        HttpHost host = new HttpHost(uri.getHost(), uri.getPort() != -1 ? uri.getPort() : https ? 443 : 80,
                uri.getScheme());
        String target = uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            target += "?" + uri.getRawQuery();
        }
        // Either kind of body makes an entity-enclosing request, and bytes win over a stream when
        // both are set.
        if (request.getBodyBytes() != null || request.getBodyStream() != null) {
            BasicHttpEntityEnclosingRequest withBody = new BasicHttpEntityEnclosingRequest(config.getMethod(), target);
            withBody.setEntity(request.getBodyBytes() != null ? new ByteArrayEntity(request.getBodyBytes())
                    : new InputStreamEntity(request.getBodyStream()));
            httpRequest = withBody;
        } else {
            httpRequest = new BasicHttpRequest(config.getMethod(), target);
        }
        for (Header header : request.getHeaders()) {
            httpRequest.addHeader(header);
        }
        // Stored before the hooks run, so hooks and later callers of getRawRequest see the same
        // object, including any headers or entity they change.
        request.rawRequest = httpRequest;

        // The order matters: encryption replaces the entity after the header hook has run and
        // before specialRpcGoSpdy, which therefore sees the encrypted body.
        addRpcProtocolHeaders();
        // Only entity-enclosing requests qualify, so a request without a body is never encrypted.
        if (isUseSelfEncrypt() && !isSelfEncryptBypassed() && httpRequest instanceof HttpEntityEnclosingRequest) {
            HttpEntityEnclosingRequest withBody = (HttpEntityEnclosingRequest) httpRequest;
            // The whole entity is read into memory first, so a stream body is consumed here and
            // replaced by the cipher bytes.
            withBody.setEntity(new ByteArrayEntity(selfEncrypt.encrypt(EntityUtils.toByteArray(withBody.getEntity()))));
        }
        specialRpcGoSpdy();

        HttpContext context = new BasicHttpContext();
        // These attribute names let processors and overrides reach the NetContext and the original
        // BaseRequest.
        context.setAttribute("NET_CONTEXT", netContext);
        context.setAttribute("originRequest", request);
        try {
            httpResponse = executeRequest(host, httpRequest, context);
            onResponse(request, httpResponse);
            return httpResponse;
        } catch (Throwable t) {
            // Records the failure in the monitor before rethrowing; the original Throwable
            // propagates unchanged.
            MonitorUtils.putValue(netContext.getMonitor(), "ERROR", t.toString());
            throw t;
        } finally {
            // finally runs on both success and failure, so monitor logs and trace logging happen
            // once per call either way.
            putMonitorLogs();
            logTraceInfo();
        }
    }

    /** Sends over one connection of its own and returns the response with its body read. */
    public HttpResponse executeRequest(HttpHost host, HttpRequest httpRequest, HttpContext context) {
        // The same timeout bounds the TCP connect and, as SO_TIMEOUT, each socket read.
        int timeout = request.getTimeoutMs();
        // Both resources close when this method returns, so every request uses a fresh connection
        // and the body has to be buffered before then.
        try (Socket plain = new Socket();
                DefaultBHttpClientConnection connection = new DefaultBHttpClientConnection(8 * 1024)) {
            plain.connect(new InetSocketAddress(host.getHostName(), host.getPort()), timeout);
            // For https the connected socket is wrapped in TLS; autoClose true means closing the
            // TLS socket also closes the plain one.
            Socket socket = !"https".equals(host.getSchemeName()) ? plain : ((SSLSocketFactory) SSLSocketFactory
                    .getDefault()).createSocket(plain, host.getHostName(), host.getPort(), true);
            socket.setSoTimeout(timeout);
            connection.bind(socket);
            // RequestTargetHost reads the target host from the context to set the Host header.
            context.setAttribute(HttpCoreContext.HTTP_TARGET_HOST, host);
            // RequestContent adds Content-Length or Transfer-Encoding for the entity, which the
            // server needs to find where the body ends.
            HttpProcessor processor = new ImmutableHttpProcessor(new RequestContent(), new RequestTargetHost());
            HttpRequestExecutor executor = new HttpRequestExecutor();
            // preProcess has to run before execute so that these headers are added.
            executor.preProcess(httpRequest, processor, context);
            HttpResponse response = executor.execute(httpRequest, connection, context);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // BufferedHttpEntity reads the body now, before the connection closes on return,
                // so the returned response stays readable afterwards.
                response.setEntity(new BufferedHttpEntity(entity));
            }
            return response;
        } catch (IOException | HttpException e) {
            // Checked I/O and protocol errors become unchecked, with the host in the message.
            throw new IllegalStateException("request to " + host + " failed: " + e, e);
        }
    }

    public BaseRequest getRequest() {
        return request;
    }

    public HttpRequest getHttpRequest() {
        return httpRequest;
    }

    public String getOperationType() {
        return request.getOperationType();
    }

    public boolean isRpc() {
        String operationType = getOperationType();
        // A request counts as RPC when it carries a non-empty operationType param.
        return operationType != null && !operationType.isEmpty();
    }

    public Header getContentTypeHeader() {
        // Null before call has built the request, or when no Content-Type header was added.
        return httpRequest == null ? null : httpRequest.getFirstHeader("Content-Type");
    }

    public void putTraceInfo(String traceInfo) {
        MonitorUtils.putValue(netContext.getMonitor(), "TRACE_INFO", traceInfo);
    }

    public String getTraceInfo() {
        return "";
    }

    public void logTraceInfo() {
    }

    public void onResponse(BaseRequest req, HttpResponse response) {
    }

    public void addRpcProtocolHeaders() {
    }

    public boolean isUseSelfEncrypt() {
        return false;
    }

    public boolean isSelfEncryptBypassed() {
        return false;
    }

    public void putMonitorLogs() {
    }

    public void specialRpcGoSpdy() {
    }
}
