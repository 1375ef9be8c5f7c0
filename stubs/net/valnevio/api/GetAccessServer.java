// Stand-in for Valnevio's getAccess endpoint: an HTTP server on 127.0.0.1 that grants access to the
// clientId/contentIdentifier pairs it was started with and refuses all others.
package net.valnevio.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class GetAccessServer {

    private final HttpServer server;
    private final List<String> offered;
    private final LinkedBlockingQueue<Map<String, String>> requests = new LinkedBlockingQueue<>();

    /** Each offered pair is written "clientId:contentIdentifier". */
    public GetAccessServer(String... offeredPairs) throws IOException {
        offered = Arrays.asList(offeredPairs);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/getAccess/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getRawQuery();
                Map<String, String> values = new HashMap<>();
                for (String pair : (query == null ? "" : query).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        values.put(pair.substring(0, eq), pair.substring(eq + 1));
                    }
                }
                requests.add(values);
                boolean hasAccess = offered.contains(values.get("clientId") + ":" + values.get("contentIdentifier"));
                byte[] body = ("{\"hasAccess\":" + hasAccess + "}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    /** The base address to give the kit through the valnevio.api property. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The parameters of the oldest request not yet taken, as sent (URL-encoded), or null. */
    public Map<String, String> nextRequest() {
        return requests.poll();
    }

    public void stop() {
        server.stop(0);
    }
}
