/*
 * Builds an events-server address from the configured base URL, the request type's path and a
 * suffix, then runs the POST on one shared background thread. Either the parsed JSON object or the
 * failure is reported to the listener. go reads the configuration at call time, so PrineRel must
 * already be initialised. postJson is static, can be called on its own, and blocks its caller
 * until the answer is read.
 */
package prinerel.sdk.base.request;

import prinerel.sdk.base.PrineRel;
import prinerel.sdk.listener.PrinerelResponseListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Posts a JSON body to the request type's address under the configured events server URL, off the
 * main thread, and hands the JSON answer to the listener.
 */
public class PrineRelGenericRequest<T> {
    /**
     * One daemon thread serves every instance, so requests run one at a time in the order they
     * were submitted, and a pending request does not keep the JVM alive.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "PrineRelRequest");
        thread.setDaemon(true);
        return thread;
    });

    public enum RequestType {
        SEND_EVENTS("events");

        private final String path;

        RequestType(String path) {
            this.path = path;
        }
    }

    private final RequestType type;
    private final String urlSuffix;
    private final PrinerelResponseListener<T> listener;

    public PrineRelGenericRequest(RequestType type, String urlSuffix, PrinerelResponseListener<T> listener) {
        this.type = type;
        this.urlSuffix = urlSuffix;
        this.listener = listener;
    }

    public void go(final String body) {
        final String url = PrineRel.getInstance().getConfiguration().getEventsServerUrl() + "/" + type.path + urlSuffix;
        // Both listener callbacks run on the executor thread, not on the main thread.
        executor.execute(() -> {
            JSONObject answer;
            try {
                answer = postJson(url, body);
            } catch (Exception e) {
                listener.onError(url + " : " + e.getMessage(), e);
                return;
            }
            listener.onResponse((T) answer);
        });
    }

    /**
     * Posts the body and returns the answer as JSON; throws when the connection fails, the status
     * is not 2xx or the answer is no JSON object.
     */
    public static JSONObject postJson(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Closing the stream ends the request body; getResponseCode then completes the
            // exchange and reads the status.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Example: 200 and 204 pass, while 404 and 500 throw with the status in the message.
            if (status < 200 || status > 299)
                throw new Exception("status " + status);
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // Reads until read returns -1 at the end of the stream. An empty body yields "",
                // which the JSONObject constructor rejects.
                for (int n; (n = in.read(buffer)) > 0; )
                    answer.write(buffer, 0, n);
            }
            return new JSONObject(new String(answer.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            // Runs on success and on every throw, so the connection is released either way.
            connection.disconnect();
        }
    }
}
