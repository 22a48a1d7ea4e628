/*
 * Writes one info log line per HTTP exchange under the "RequestLogger" tag, naming the target
 * host, the request line and the response status line.
 */
package util;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;

public class RequestLogger {
    public static void logResponse(HttpHost host, HttpRequest request, HttpResponse response, HttpContext context) {
        // The message puts the request and the status apart with " -> ".
        AppLog.info("RequestLogger", host + " " + request.getRequestLine() + " -> " + response.getStatusLine());
    }
}
