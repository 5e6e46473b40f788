package prinerel.sdk.base;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.fail;

/**
 * A recording events server that answers {"Success":true}, and a PrineRel started against it as an
 * app starts it. The SDK's singletons are made anew, and the send period is cut to the minimum.
 */
class EventsServer {
    final MockWebServer server = new MockWebServer();
    final List<JSONObject> batches = new CopyOnWriteArrayList<>();
    final List<JSONObject> events = new CopyOnWriteArrayList<>();

    EventsServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    JSONObject batch = new JSONObject(request.getBody().readUtf8());
                    batches.add(batch);
                    JSONArray sent = batch.getJSONArray("events");
                    for (int i = 0; i < sent.length(); i++)
                        events.add(sent.getJSONObject(i));
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(400);
                }
                return new MockResponse().setBody("{\"Success\":true}");
            }
        });
        server.start();
    }

    void startSdk(boolean eventsActive) throws Exception {
        startSdk(server.url("/").toString().replaceAll("/$", ""), eventsActive);
    }

    /** Drops the SDK's singletons, as a new start of the app does. */
    static void resetSdk() throws Exception {
        for (Class<?> type : new Class<?>[]{PrineRel.class, PrineRelEventManager.class, AMRLifecycleEventsManager.class})
            setField(type, null, "instance", null);
    }

    static void startSdk(String url, boolean eventsActive) throws Exception {
        resetSdk();
        // The back-off factor is a constant that javac inlines, so the period takes its whole
        // weight off: every send then waits the minimum of one second.
        setField(PrineRelEventManager.class, PrineRelEventManager.getInstance(), "eventsSendPeriod", -150_000L);
        PrineRel.getInstance().init(new PrineRelConfiguration.Builder()
                .setContext(RuntimeEnvironment.getApplication())
                .setAppId("app-1")
                .setEventsServerUrl(url)
                .setEventsActive(eventsActive)
                .Build());
    }

    private static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** The first sent event of that name, waiting up to ten seconds for it. */
    JSONObject await(String name) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (JSONObject event : events)
                if (event.getString("name").equals(name))
                    return event;
        }
        fail("no " + name + " event was sent; sent: " + events);
        return null;
    }

    /** The events kept for sending, as the SharedPreferences hold them. */
    static String kept() throws Exception {
        JSONArray kept = new JSONArray(RuntimeEnvironment.getApplication()
                .getSharedPreferences("PrineRelPreferences", 0).getString("PrineRel.eventsData", "[]"));
        StringBuilder events = new StringBuilder();
        for (int i = 0; i < kept.length(); i++)
            events.append(kept.getString(i));
        return events.toString();
    }

    /** Waits up to ten seconds until every kept event has been sent. */
    static void awaitAllSent() throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(50))
            if (kept().isEmpty())
                return;
        fail("events are still kept: " + kept());
    }

    List<String> names() throws Exception {
        List<String> names = new CopyOnWriteArrayList<>();
        for (JSONObject event : events)
            names.add(event.getString("name"));
        return names;
    }
}
