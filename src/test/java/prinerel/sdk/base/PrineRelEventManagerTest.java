/*
 * Checks the event queue of PrineRelEventManager: tracked events are first kept in the
 * SharedPreferences, then sent together in one batch and removed only once the server answers with
 * success. Each test starts the SDK afresh, against either an EventsServer or a MockWebServer with
 * queued answers. Events tracked while events are off, before init, or with no name are never
 * kept.
 */
package prinerel.sdk.base;

import prinerel.sdk.model.PrineRelEventData;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static prinerel.sdk.base.EventsServer.awaitAllSent;
import static prinerel.sdk.base.EventsServer.kept;

@RunWith(RobolectricTestRunner.class)
public class PrineRelEventManagerTest {

    /**
     * Builds a user event with a value and a currency, so that the sent JSON can be checked for
     * those fields.
     */
    private static PrineRelEventData event(String name) {
        PrineRelEventData event = new PrineRelEventData();
        event.EventName = name;
        event.EventType = PrineRelEventData.EventTypeValues.User;
        event.Value = 1.5;
        event.Currency = "EUR";
        return event;
    }

    @Test
    public void trackedEventIsKeptThenSentInOneBatchAndClearedOnSuccess() throws Exception {
        EventsServer events = new EventsServer();
        events.startSdk(true);
        // Waiting for the start-up event first means batchesBefore already counts the start-up
        // batch.
        events.await("app_foreground");
        int batchesBefore = events.batches.size();

        PrineRelEventManager.getInstance().trackEvent(event("level_up"));
        PrineRelEventManager.getInstance().trackEvent(event("level_up_again"));
        // Quotes and a backslash in the name check that the event stays valid JSON both when kept
        // and when sent.
        PrineRelEventManager.getInstance().trackEvent(event("say \"hi\" \\ again"));
        // The send waits at least a second, so the event is still kept right after tracking.
        assertTrue(kept().contains("\"name\":\"level_up\""));

        JSONObject sent = events.await("level_up");
        events.await("level_up_again");
        events.await("say \"hi\" \\ again");
        // All three events arrive in a single new batch.
        assertEquals(batchesBefore + 1, events.batches.size());
        assertEquals("user", sent.getString("type"));
        assertEquals(1.5, sent.getDouble("value"), 0);
        assertEquals("EUR", sent.getString("currency"));
        assertEquals(1, sent.getJSONObject("properties").getInt("session_index"));
        JSONObject batch = events.batches.get(batchesBefore);
        assertEquals("app-1", batch.getString("app_id"));
        assertEquals("1.9.8", batch.getString("app_version"));
        assertEquals(PrineRelAnalyticsManager.getInstance().getUserId(), batch.getString("user_id"));
        awaitAllSent();
    }

    @Test
    public void failedSendsKeepTheEventsAndSendThemAgain() throws Exception {
        MockWebServer server = new MockWebServer();
        // A 500, then a body without "Success", both count as failed sends; only the third answer
        // clears the event.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("{\"Error\":\"busy\"}"));
        server.enqueue(new MockResponse().setBody("{\"Success\":true}"));
        server.start();
        EventsServer.startSdk(server.url("").toString().replaceAll("/$", ""), true);

        PrineRelEventManager.getInstance().trackEvent(event("purchase"));

        for (int attempt = 0; attempt < 3; attempt++) {
            RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
            assertEquals("/events", request.getPath());
            assertTrue(request.getBody().readUtf8().contains("\"name\":\"purchase\""));
            // After each failed attempt the event must still be kept for the next one.
            if (attempt < 2)
                assertTrue(kept().contains("purchase"));
        }
        awaitAllSent();
    }

    @Test
    public void eventsAreDroppedWhenOffBeforeInitOrNameless() throws Exception {
        EventsServer events = new EventsServer();
        events.startSdk(false);
        PrineRelEventManager.getInstance().trackEvent(event("while_off"));
        assertFalse(kept().contains("while_off"));

        events.startSdk(true);
        events.await("app_foreground");
        // Both a nameless event and null are dropped without being kept.
        PrineRelEventManager.getInstance().trackEvent(event(""));
        PrineRelEventManager.getInstance().trackEvent(null);
        assertFalse(kept().contains("\"name\":\"\""));

        awaitAllSent();

        // With the singletons reset, the SDK is no longer initialised, so the next event is
        // dropped.
        EventsServer.resetSdk();
        PrineRelEventManager.getInstance().trackEvent(event("before_init"));
        assertFalse(kept().contains("before_init"));
    }
}
