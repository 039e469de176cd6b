// Stand-in for the game's order server (billing, not rebuilt): a small HTTP server on this
// machine's loopback. A POST with money and puid gets a new order id, a sign over the order's
// fields and this server's receive_url; one without them gets status false.
package orderserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class OrderServer {
    private final HttpServer server;
    private final AtomicLong orders = new AtomicLong();

    /** Starts on a free port of the loopback. */
    public OrderServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Scheme, host and port, such as http://127.0.0.1:8123: the value for peltetra.server. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String money = form.getOrDefault("money", "");
        String puid = form.getOrDefault("puid", "");
        JsonObject reply = new JsonObject();
        if (!"POST".equals(exchange.getRequestMethod()) || money.isEmpty() || puid.isEmpty()) {
            reply.addProperty("status", false);
            reply.addProperty("info", "money and puid are required");
        } else {
            String order = System.currentTimeMillis() + "" + orders.incrementAndGet();
            JsonObject info = new JsonObject();
            info.addProperty("order", order);
            info.addProperty("sign", md5("order=" + order + "&money=" + money + "&puid=" + puid));
            info.addProperty("receive_url", url() + "/notify");
            reply.addProperty("status", true);
            reply.add("info", info);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
