/*
 * Mutable description of one request that the app fills in before handing it to a worker. Params
 * keep their insertion order and are appended to the URL by getFullUrl, while headers are a list,
 * so a name can repeat. The interceptor links the request to whatever is sending it, so abort can
 * be called from another thread. rawRequest is written by BaseHttpWorker in the same package.
 */
package http;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.message.BasicHeader;

/**
 * One request as the app describes it: URL, query params, headers, body and settings. The worker
 * that runs it reads its settings from here.
 */
public class BaseRequest {
    /**
     * Defaults to POST; the field is public, so callers may set it directly.
     */
    public String method = "POST";
    public boolean retryable;
    public boolean mock;
    public boolean encryptEnabled;
    public boolean disableEncrypt;
    public boolean deviceCheck;
    public boolean bgrpc;
    public String encryptKey;
    public String appKey;
    public String appSecret;

    private final String url;
    /**
     * LinkedHashMap keeps the order in which params were added, so the query string order is
     * stable; adding a name again replaces its value but keeps its first position.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    private final List<Header> headers = new ArrayList<>();
    /**
     * Thirty seconds unless changed; the senders use it for both connect and read.
     */
    private int timeoutMs = 30000;
    /**
     * volatile so that an abort on another thread sees the canceller the sending thread installed.
     */
    private volatile Canceller interceptor;
    /**
     * Bytes and stream are set independently; the senders prefer bytes when both are set.
     */
    private byte[] bodyBytes;
    private InputStream bodyStream;
    /**
     * Package-private, so only classes in http, such as BaseHttpWorker, can set it.
     */
    HttpRequest rawRequest;

    public BaseRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public String getParam(String name) {
        return params.get(name);
    }

    public void addParam(String name, String value) {
        params.put(name, value);
    }

    /** The URL with the params that have a value as its query string. */
    public String getFullUrl() {
        StringBuilder sb = new StringBuilder(url);
        // If the URL already has a query, the params continue it after '&'.
        char separator = url.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> param : params.entrySet()) {
            // A param with a null value is skipped, so addParam(name, null) drops it from the URL
            // while keeping the key in the map.
            if (param.getValue() != null) {
                sb.append(separator).append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8))
                        .append('=').append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
                // Every param after the first one appended is joined with '&'.
                separator = '&';
            }
        }
        return sb.toString();
    }

    public void addHeader(String name, String value) {
        headers.add(new BasicHeader(name, value));
    }

    public List<Header> getHeaders() {
        // Returns the live list, so callers can add or remove headers in place.
        return headers;
    }

    public String getOperationType() {
        return getParam("operationType");
    }

    public void setOperationType(String operationType) {
        // Stored as the operationType query param, so it appears in getFullUrl.
        addParam("operationType", operationType);
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public Canceller getInterceptor() {
        return interceptor;
    }

    public void setInterceptor(Canceller interceptor) {
        this.interceptor = interceptor;
    }

    public void setRetryable(boolean retryable) {
        this.retryable = retryable;
    }

    public boolean isMock() {
        return mock;
    }

    public boolean isEncryptEnabled() {
        return encryptEnabled;
    }

    /**
     * Returns the same field as isEncryptEnabled.
     */
    public boolean isEnableEncrypt() {
        return encryptEnabled;
    }

    public boolean isDisableEncrypt() {
        return disableEncrypt;
    }

    public boolean isDeviceCheck() {
        return deviceCheck;
    }

    public boolean isBgrpc() {
        return bgrpc;
    }

    public String getEncryptKey() {
        return encryptKey;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    /** The HttpRequest the worker built for this request, once it has run. */
    public HttpRequest getRawRequest() {
        return rawRequest;
    }

    public byte[] getBodyBytes() {
        return bodyBytes;
    }

    public void setBodyBytes(byte[] bodyBytes) {
        this.bodyBytes = bodyBytes;
    }

    public InputStream getBodyStream() {
        return bodyStream;
    }

    public void setBodyStream(InputStream bodyStream) {
        this.bodyStream = bodyStream;
    }

    /** Runs the interceptor, which stops the send in progress. */
    public void abort() {
        // Read into a local once, so a concurrent setInterceptor cannot swap it between the check
        // and the call.
        Canceller canceller = interceptor;
        // Before a send has installed an interceptor, abort does nothing.
        if (canceller != null) {
            canceller.cancel();
        }
    }
}
