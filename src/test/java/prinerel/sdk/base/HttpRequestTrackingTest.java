/*
 * Checks how the SDK turns HTTP and socket traffic into events, with each test starting a fresh
 * SDK against an EventsServer that records every batch. Traces started on the event manager,
 * direct track calls and calls made through the OkHttp interceptor all end up as events named
 * after the request's host, with method, path, status and byte counts in their properties. Each
 * test ends its checks after EventsServer.awaitAllSent, so that a duplicate or wrongly kept event
 * would already have reached the server before the counts are taken.
 */
package prinerel.sdk.base;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTrackingTest {

    @Test
    public void traceEndSendsOneHttpRequestAndSocketRequestsTheirOwn() throws Exception {
        EventsServer events = new EventsServer();
        events.startSdk(true);
        PrineRelEventManager manager = PrineRelEventManager.getInstance();

        AMRHTTPRequestTrace trace = manager.startHTTPRequestTrace("https://api.example.com/v1/items?page=2", "POST");
        trace.setRequestPayloadSize(10);
        trace.setResponsePayloadSize(20);
        trace.endWithStatusCode(201);
        // A second end on the same trace must send nothing: the count at the end of this test
        // expects exactly one event for this host.
        trace.endWithError("too late");
        // A null method is reported as GET, and ending with an exception gives status 0 and the
        // path "/" for a URL without one.
        manager.startHTTPRequestTrace("https://cdn.example.com", null).endWithError(new IOException("reset"));
        // The duration of 1.2 seconds becomes 1200 ms, and the last size, -1, leaves
        // response_bytes out of the properties.
        manager.trackSocketRequest("wss://live.example.com/feed", "GET", 1700000000.0, 1.2, 101, 5, -1, null);

        JSONObject ok = events.await("api.example.com");
        assertEquals("http_request", ok.getString("type"));
        JSONObject properties = ok.getJSONObject("properties");
        assertEquals(201, properties.getInt("status_code"));
        assertEquals("POST", properties.getString("method"));
        assertEquals("/v1/items", properties.getString("path"));
        assertEquals(10, properties.getLong("request_bytes"));
        assertEquals(20, properties.getLong("response_bytes"));

        JSONObject failed = events.await("cdn.example.com").getJSONObject("properties");
        assertEquals(0, failed.getInt("status_code"));
        assertEquals("GET", failed.getString("method"));
        assertEquals("/", failed.getString("path"));

        JSONObject socket = events.await("live.example.com");
        assertEquals("socket_request", socket.getString("type"));
        assertEquals(1200, socket.getJSONObject("properties").getLong("duration_ms"));
        assertTrue(!socket.getJSONObject("properties").has("response_bytes"));
        // Waiting until nothing is kept lets a duplicate send show up before the count below.
        EventsServer.awaitAllSent();
        assertEquals(1, events.names().stream().filter("api.example.com"::equals).count());
    }

    @Test
    public void prinerelHostsAreNeverTracedAndIncludedDomainsLimitTheRest() throws Exception {
        EventsServer events = new EventsServer();
        events.startSdk(true);
        PrineRelEventManager manager = PrineRelEventManager.getInstance();
        // Requests to the SDK's own hosts are dropped whether tracked directly or traced; the
        // other.org request here is the one other.org event the test expects.
        manager.trackHTTPRequest("https://events.prinerel.com/x", "GET", 0, 0, 200, 1, 1, null);
        manager.trackHTTPRequest("https://other.org/x", "GET", 0, 0, 200, 1, 1, null);

        assertNull(manager.startHTTPRequestTrace("https://prinerel.com/x", "GET"));
        assertNull(manager.startHTTPRequestTrace("https://events.prinerel.com/x", "GET"));
        assertNotNull(manager.startHTTPRequestTrace("https://other.org/x", "GET"));
        // A string that does not parse as a URL gives no trace.
        assertNull(manager.startHTTPRequestTrace("not a url", "GET"));

        // Once included domains are set, a host matches the listed domain itself or a subdomain of
        // it, but not a longer name that merely ends in the same letters.
        manager.setHTTPTrackingIncludedDomains(Arrays.asList("example.com"));
        assertNotNull(manager.startHTTPRequestTrace("https://example.com/x", "GET"));
        assertNotNull(manager.startHTTPRequestTrace("https://api.example.com/x", "GET"));
        assertNull(manager.startHTTPRequestTrace("https://myexample.com/x", "GET"));
        assertNull(manager.startHTTPRequestTrace("https://other.org/x", "GET"));
        // Dropped like the trace above, so other.org is still sent only once.
        manager.trackHTTPRequest("https://other.org/y", "GET", 0, 0, 200, 1, 1, null);

        events.await("other.org");
        EventsServer.awaitAllSent();
        assertEquals(1, events.names().stream().filter("other.org"::equals).count());
        assertFalse(events.names().contains("events.prinerel.com"));
    }

    @Test
    public void okHttpCallsThroughTheInterceptorSendHttpRequests() throws Exception {
        EventsServer events = new EventsServer();
        events.startSdk(true);
        MockWebServer app = new MockWebServer();
        app.enqueue(new MockResponse().setResponseCode(202).setBody("hello"));
        app.start();
        // Only calls made through this client are tracked; the events server's own client is
        // separate.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new PrineRelHttpTrackingInterceptor()).build();

        RequestBody body = RequestBody.create("0123456789", MediaType.get("text/plain"));
        try (Response response = client.newCall(new Request.Builder().url(app.url("/score")).post(body).build()).execute()) {
            assertEquals("hello", response.body().string());
        }
        JSONObject sent = events.await(app.getHostName()).getJSONObject("properties");
        assertEquals(202, sent.getInt("status_code"));
        assertEquals("POST", sent.getString("method"));
        assertEquals("/score", sent.getString("path"));
        // Ten bytes for the "0123456789" body sent and five for the "hello" received.
        assertEquals(10, sent.getLong("request_bytes"));
        assertEquals(5, sent.getLong("response_bytes"));

        // A slow body is left to the caller: the call returns at the headers, not after the body.
        app.enqueue(new MockResponse().setBody(new Buffer().write(new byte[64 * 1024])).throttleBody(1024, 1, TimeUnit.SECONDS));
        // At 1 KiB per second the 64 KiB body would take about a minute, so the 5 second bound can
        // only hold if the call returns at the headers.
        long begin = System.currentTimeMillis();
        try (Response response = client.newCall(new Request.Builder().url(app.url("/stream")).build()).execute()) {
            assertTrue(System.currentTimeMillis() - begin < 5_000);
        }
        EventsServer.awaitAllSent();
        // Everything earlier has been sent, so the next recorded event is the one for the failed
        // call.
        int sentBefore = events.events.size();

        String down = app.url("/down").toString();
        app.shutdown();
        try {
            client.newCall(new Request.Builder().url(down).build()).execute();
            fail("the call to a closed port went through");
        } catch (IOException expected) {
        }
        // Polls until a new event arrives, failing the assert once ten seconds have passed.
        for (long end = System.currentTimeMillis() + 10_000; events.events.size() == sentBefore; Thread.sleep(50))
            assertTrue(System.currentTimeMillis() < end);
        assertEquals(app.getHostName(), events.events.get(sentBefore).getString("name"));
        JSONObject failed = events.events.get(sentBefore).getJSONObject("properties");
        assertEquals(0, failed.getInt("status_code"));
        assertEquals("/down", failed.getString("path"));
    }
}
