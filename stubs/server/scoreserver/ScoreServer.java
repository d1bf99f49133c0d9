package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's score server, which is not rebuilt here. It keeps the scores sent to it
 * while it runs, in memory, and serves the two calls the app makes:
 * /plusone/addscore.php stores a score whose hash checks out and answers its places
 * "score:combo:number", and /plusone/getscores.php?order=score|combo|number answers that board,
 * its best 10 entries, as JSON. It listens on port 80, where the hosts file stubs/hosts sends the
 * app's score server names. Start: java stubs/server/scoreserver/ScoreServer.java
 */
public class ScoreServer {

    static final int BOARD_SIZE = 10;
    static final String[] ORDERS = {"score", "combo", "number"};

    private final List<Map<String, Object>> mEntries = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        start();
    }

    public static HttpServer start() throws IOException {
        ScoreServer scores = new ScoreServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(80), 0);
        server.createContext("/plusone/addscore.php", exchange -> scores.addScore(exchange));
        server.createContext("/plusone/getscores.php", exchange -> scores.getScores(exchange));
        server.start();
        return server;
    }

    synchronized void addScore(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String name = query.getOrDefault("name", "");
        String hash = md5("plus." + name + query.get("score") + query.get("combo")
                + query.get("number") + query.get("time") + ".one");
        if (!hash.equals(query.get("hash"))) {
            answer(exchange, 403, "wrong hash");
            return;
        }
        Map<String, Object> entry = new HashMap<>();
        entry.put("id", mEntries.size() + 1);
        entry.put("name", name);
        try {
            for (String order : ORDERS) entry.put(order, Integer.parseInt(query.get(order)));
        } catch (NumberFormatException e) {
            answer(exchange, 400, "bad number");
            return;
        }
        mEntries.add(entry);
        int[] places = new int[ORDERS.length];
        boolean onABoard = false;
        for (int i = 0; i < ORDERS.length; i++) {
            places[i] = board(ORDERS[i], mEntries.size()).indexOf(entry) + 1;
            onABoard |= places[i] <= BOARD_SIZE;
        }
        answer(exchange, 200, onABoard ? places[0] + ":" + places[1] + ":" + places[2] : "too low");
    }

    synchronized void getScores(HttpExchange exchange) throws IOException {
        String order = query(exchange).get("order");
        if (!List.of(ORDERS).contains(order)) {
            answer(exchange, 400, "unknown order");
            return;
        }
        StringBuilder json = new StringBuilder("[");
        for (Map<String, Object> entry : board(order, BOARD_SIZE)) {
            if (json.length() > 1) json.append(',');
            json.append("{\"id\":").append(entry.get("id"))
                    .append(",\"name\":\"").append(escape((String) entry.get("name")))
                    .append("\",\"score\":").append(entry.get("score"))
                    .append(",\"combo\":").append(entry.get("combo"))
                    .append(",\"number\":").append(entry.get("number")).append('}');
        }
        answer(exchange, 200, json.append(']').toString());
    }

    /** The best entries by the order, highest first; among equals the earlier one stays ahead. */
    private List<Map<String, Object>> board(String order, int size) {
        List<Map<String, Object>> board = new ArrayList<>(mEntries);
        board.sort(Comparator.comparing((Map<String, Object> e) -> (Integer) e.get(order)).reversed());
        return board.subList(0, Math.min(size, board.size()));
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    /** Hashed as the app hashes it: the platform's default charset, in lower-case hex. */
    private static String md5(String data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data.getBytes())) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String text) {
        StringBuilder escaped = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') escaped.append('\\').append(c);
            else if (c < 0x20) escaped.append(String.format("\\u%04x", (int) c));
            else escaped.append(c);
        }
        return escaped.toString();
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
