/*
 * Performs one blocking HTTP exchange for an RpcRequest and wraps the status, headers and body in
 * an RpcResponse. The connection's disconnect is installed as the request's interceptor before any
 * I/O, so BaseRequest.abort called from another thread breaks a blocked connect, write or read. A
 * body is sent with a fixed length from bytes or chunked from a stream. The response body is read
 * fully into memory unless the request is in stream mode. I/O failures leave as
 * UncheckedIOException.
 */
package engine;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import response.RpcResponse;
import util.AppLog;

/**
 * Sends an RpcRequest with HttpURLConnection. While it sends, the request's interceptor
 * disconnects, so aborting the request ends a send that blocks.
 */
public class HttpEngine {
    private static final String TAG = "HttpEngine";
    private static final HttpEngine INSTANCE = new HttpEngine();

    public static HttpEngine getInstance() {
        return INSTANCE;
    }

    public RpcResponse send(RpcRequest request) {
        try {
            AppLog.debug(TAG, "send " + request.getRpcId() + " to " + request.getUrl());
            HttpURLConnection conn = (HttpURLConnection) new URL(request.getFullUrl()).openConnection();
            // Set before connecting, so an abort that arrives during connect already has something
            // to cancel.
            request.setInterceptor(conn::disconnect);
            // The same timeout limits the connect and each read separately, so a slow response can
            // take longer than this in total.
            conn.setConnectTimeout(request.getTimeoutMs());
            conn.setReadTimeout(request.getTimeoutMs());
            conn.setRequestMethod(request.getMethod());
            for (Header header : request.getHeaders()) {
                conn.addRequestProperty(header.getName(), header.getValue());
            }
            // Bytes take precedence: when both bytes and a stream are set, the stream is ignored.
            if (request.getBodyBytes() != null) {
                conn.setDoOutput(true);
                // A fixed length sends a Content-Length header and avoids buffering the body
                // inside the connection.
                conn.setFixedLengthStreamingMode(request.getBodyBytes().length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(request.getBodyBytes());
                }
            } else if (request.getBodyStream() != null) {
                conn.setDoOutput(true);
                // A stream's length is unknown, so it is sent chunked; chunk length 0 lets
                // HttpURLConnection pick its default chunk size.
                conn.setChunkedStreamingMode(0);
                try (OutputStream out = conn.getOutputStream()) {
                    request.getBodyStream().transferTo(out);
                }
            }
            int status = conn.getResponseCode();
            List<Header> headers = new ArrayList<>();
            for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
                // getHeaderFields lists the status line under a null key; skipping it keeps only
                // real headers, with each repeated value as its own Header.
                if (field.getKey() != null) {
                    for (String value : field.getValue()) {
                        headers.add(new BasicHeader(field.getKey(), value));
                    }
                }
            }
            // For statuses of 400 and above getInputStream throws, so the error stream is read
            // instead; it can be null when the server sent no body.
            InputStream body = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (body == null) {
                body = new ByteArrayInputStream(new byte[0]);
            } else if (!request.isStreamMode()) {
                try (InputStream in = body) {
                    body = new ByteArrayInputStream(in.readAllBytes());
                }
            }
            return new RpcResponse(status, conn.getResponseMessage(), headers.toArray(new Header[0]), body);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
