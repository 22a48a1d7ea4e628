/*
 * Holds the status, reason, headers and body stream that HttpEngine builds for an RpcRequest.
 * Headers wraps the array with a case-insensitive lookup, and the body stream belongs to whoever
 * reads it.
 */
package response;

import java.io.InputStream;

import org.apache.http.Header;

/** A response that HttpEngine received for an RpcRequest. */
public class RpcResponse {
    private final int statusCode;
    private final String reasonPhrase;
    private final Headers headers;
    private final InputStream bodyStream;

    public RpcResponse(int statusCode, String reasonPhrase, Header[] headers, InputStream bodyStream) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
        this.headers = new Headers(headers);
        this.bodyStream = bodyStream;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    /** The body; an empty stream when there is none. */
    public InputStream getBodyStream() {
        return bodyStream;
    }

    public Headers getHeaders() {
        return headers;
    }

    public static class Headers {
        /**
         * The array is kept as given, not copied, and getAllHeaders returns it directly.
         */
        private final Header[] all;

        public Headers(Header[] all) {
            this.all = all;
        }

        public Header[] getAllHeaders() {
            return all;
        }

        /** The first value of the header, whatever the case of its name; null when absent. */
        public String getHeader(String name) {
            // A linear scan in array order, so with a repeated header the first value wins; for
            // example, two Set-Cookie headers give only the first.
            for (Header header : all) {
                // name has to be non-null, because equalsIgnoreCase is called on it.
                if (name.equalsIgnoreCase(header.getName())) {
                    return header.getValue();
                }
            }
            return null;
        }
    }
}
