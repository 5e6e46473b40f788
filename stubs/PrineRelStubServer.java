/*
 * Stand-in for the maker's backend, which can't be had here. It is no part of the SDK: a small
 * server, run by itself on loopback, that does the backend's work for the SDK's requests.
 *
 *   java stubs/PrineRelStubServer.java 8080
 *
 * POST /events  takes an events batch ({"app_id":..,"events":[..]}), prints each event it got and
 *               answers {"Success":true}; a body that is no events batch gets an answer without
 *               "Success".
 * POST /ad      takes an ad request ({"adSpace":..,"adType":..,..}) and answers with the ad that
 *               stubs/ads.properties holds for that ad space, or with {} (no fill) for any other.
 *
 * Run it from the project's root, so that it finds stubs/ads.properties.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrineRelStubServer {
    private static final Pattern AD_SPACE = Pattern.compile("\"adSpace\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Properties ads = new Properties();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        try (FileReader data = new FileReader("stubs/ads.properties")) {
            ads.load(data);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/events", PrineRelStubServer::events);
        server.createContext("/ad", PrineRelStubServer::ad);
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

    private static void ad(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher adSpace = AD_SPACE.matcher(body);
        String ad = adSpace.find() ? ads.getProperty(adSpace.group(1)) : null;
        System.out.println("ad request " + body + (ad != null ? " -> " + ad : " -> no fill"));
        answer(exchange, 200, ad != null ? ad : "{}");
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
