package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * STAND-IN for the RPC gateway, a server that can't be had here. It listens on 127.0.0.1 at a
 * free port and computes each answer from the request: status 200 with the request body echoed;
 * Result-Status 1000 when the query names an operationType, else 3001; gwType naming this
 * stand-in; Retryable2 "1" when the operation is one of those it was started with, else "0";
 * x-mgs-rpc-attr {"version":1} when the request's rpc-attr-version is lower than 1.
 */
public class GatewayStandIn implements AutoCloseable {
    public static final int ATTR_VERSION = 1;
    private final List<String> retryableOperations;
    private final HttpServer server;

    public GatewayStandIn(String... retryableOperations) throws IOException {
        this.retryableOperations = Arrays.asList(retryableOperations);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/gateway.do";
    }

    private void answer(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String operationType = queryParam(exchange.getRequestURI().getRawQuery(), "operationType");
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.getResponseHeaders().add("gwType", "gateway-stand-in");
        exchange.getResponseHeaders().add("Result-Status", operationType != null ? "1000" : "3001");
        exchange.getResponseHeaders().add("Retryable2", retryableOperations.contains(operationType) ? "1" : "0");
        String attrVersion = exchange.getRequestHeaders().getFirst("rpc-attr-version");
        if (attrVersion != null && Integer.parseInt(attrVersion) < ATTR_VERSION) {
            exchange.getResponseHeaders().add("x-mgs-rpc-attr", "{\"version\":" + ATTR_VERSION + "}");
        }
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String queryParam(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
