// Stand-in for the conference service's room-auth server, which is not here: a small HTTP server
// on 127.0.0.1 answering GET /v1/rooms/<room>/auth?user=<user>&token=<token> with the room id and
// an access token, for the tokens it was told to accept; 400 for missing or empty parameters, 401 for a
// wrong token, 404 for an unknown room. The client keeps its host name: the JVM's proxy settings
// (http.proxyHost, http.proxyPort) point its request here.
package stubs.auth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class RoomAuthServer {
    private final HttpServer server;
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

    public RoomAuthServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Accepts the token for the room from now on. */
    public void accept(String room, String token) {
        tokens.put(room, token);
    }

    /** Points the JVM's HTTP requests at this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    public void stop() {
        server.stop(0);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String[] parts = path.split("/");
        int status;
        String body = "";
        if (!"GET".equals(exchange.getRequestMethod()) || parts.length != 5 || !"auth".equals(parts[4])
                || !"rooms".equals(parts[2]) || isEmpty(query.get("user")) || isEmpty(query.get("token"))) {
            status = 400;
        } else {
            String room = URLDecoder.decode(parts[3], StandardCharsets.UTF_8);
            String token = tokens.get(room);
            if (token == null) {
                status = 404;
            } else if (!token.equals(query.get("token"))) {
                status = 401;
            } else {
                status = 200;
                body = "{\"room_id\":\"" + room.replace("\"", "\\\"") + "\",\"access_token\":\"" + UUID.randomUUID() + "\"}";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
