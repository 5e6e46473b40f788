/*
 * Stand-in for the maker's backend, which can't be had here. It is no part of the SDK: a small
 * server, run by itself on loopback, that does the backend's work for the SDK's requests.
 *
 *   java stubs/PrineRelStubServer.java 8080
 *
 * POST /events  takes an events batch ({"app_id":..,"events":[..]}), prints each event it got and
 *               answers {"Success":true}; a body that is no events batch gets an answer without
 *               "Success".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PrineRelStubServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/events", PrineRelStubServer::events);
        server.start();
        System.out.println("PrineRel stub server on http://127.0.0.1:" + port);
    }

    private static void events(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        List<String> events = eventsOf(body);
        if (events == null) {
            System.out.println("not an events batch: " + body);
            answer(exchange, 200, "{\"Error\":\"not an events batch\"}");
            return;
        }
        System.out.println("events batch of " + events.size() + ":");
        for (String event : events)
            System.out.println("  " + event);
        answer(exchange, 200, "{\"Success\":true}");
    }

    /**
     * The objects of the batch's "events" array, each as its JSON text; null when the body is no
     * events batch.
     */
    static List<String> eventsOf(String body) {
        String trimmed = body.trim();
        int start = trimmed.indexOf("\"events\":[");
        if (!trimmed.startsWith("{") || !trimmed.contains("\"app_id\":") || start < 0)
            return null;
        List<String> events = new ArrayList<>();
        int depth = 0, objectStart = -1;
        boolean inString = false;
        for (int i = start + "\"events\":[".length(); i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                if (depth++ == 0) objectStart = i;
            } else if (c == '}') {
                if (--depth == 0) events.add(trimmed.substring(objectStart, i + 1));
            } else if (c == ']' && depth == 0) {
                return events;
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
