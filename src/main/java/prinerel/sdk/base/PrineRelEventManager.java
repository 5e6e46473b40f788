/*
 * Stores analytics events as JSON strings in preferences and sends them in batches from a timer,
 * waiting longer after failed sends. trackEvent and the HTTP and socket tracking methods all lead
 * into trackEventInternal. It formats one event object, persists it, and asks scheduleEventsSender
 * for a timer. The timer thread calls sendEvents, whose response callback either clears the stored
 * events on success or raises the error count and reschedules. The flags alreadyScheduled and
 * sendingEvents keep at most one timer pending and one batch in flight, and isTrackedHost filters
 * which network calls are recorded.
 */
package prinerel.sdk.base;

import prinerel.sdk.base.request.PrineRelGenericRequest;
import prinerel.sdk.listener.PrinerelResponseListener;
import prinerel.sdk.model.PrineRelEventData;

import android.net.Uri;

import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrineRelEventManager {
    /**
     * Name, type and currency come JSON-quoted. The final %s is either empty or
     * ",\"properties\":{...}", so properties land inside the same object just before the closing
     * brace.
     */
    private static final String EVENTS_DATA_FORMAT = "{\"time_stamp\":%d,\"name\":%s,\"type\":%s,\"value\":%f,\"currency\":%s%s}";
    /**
     * Monitor for the one-time creation in getInstance.
     */
    private static final Object lock = new Object();
    /**
     * Volatile so that a thread reading it outside the synchronized block in getInstance sees a
     * fully constructed instance.
     */
    private static volatile PrineRelEventManager instance = null;
    /**
     * Base delay in ms between the last send and the next one while no errors have occurred.
     */
    private long eventsSendPeriod = 15_000L;
    /**
     * True from the moment a timer is created until its task starts running; set and checked
     * inside the synchronized scheduleEventsSender.
     */
    private volatile boolean alreadyScheduled;
    /**
     * True from the start of sendEvents until the request's callback or an exception handler
     * clears it, so a firing timer does not start a second batch.
     */
    private volatile boolean sendingEvents;
    /**
     * Set only when a non-empty batch starts sending; scheduleEventsSender subtracts the time
     * since then from the next delay.
     */
    private long latestSendingTime;
    /**
     * Extra delay in ms added for each consecutive failed send.
     */
    private final long errorCountFactor = 10_000L;
    /**
     * Counts consecutive failures; it is reset to 0 on a Success response and capped at 15 in
     * onResponseError.
     */
    private int sendingErrorCount = 0;
    /**
     * Null means there is no include list.
     */
    private volatile List<String> httpTrackingIncludedDomains = null;

    private PrineRelEventManager() {
    }

    public static PrineRelEventManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null)
                    instance = new PrineRelEventManager();
            }
        }
        return instance;
    }

    /**
     * A timestamp of -1 makes trackEventInternal use the server-derived clock.
     */
    public void trackEvent(PrineRelEventData eventData) {
        trackEventInternal(eventData, -1);
    }

    /**
     * Takes seconds since the epoch; zero or a negative value falls back to the server time.
     */
    void trackEventWithTimestamp(PrineRelEventData eventData, long timestampSeconds) {
        trackEventInternal(eventData, timestampSeconds);
    }

    private void trackEventInternal(PrineRelEventData eventData, long timestampSeconds) {
        // While configuration is missing or events are inactive, events are dropped rather than
        // queued.
        if (PrineRel.getInstance().getConfiguration() == null || !PrineRel.getInstance().getConfiguration().eventsActive()) {
            PrineRelLog.w("Event system is disabled ..! " + (eventData != null ? eventData.EventName : ""));
            return;
        }

        if (!PrineRel.getInstance().isInitStarted() || eventData == null || eventData.EventName == null || eventData.EventName.isEmpty()) {
            PrineRelLog.w("Event could not be stored ..! " + (eventData != null ? eventData.EventName : ""));
            return;
        }

        try {
            // Any failure while reading the session index is ignored, so the event is still
            // stored, only without session_index.
            int sessionIndex = AMRLifecycleEventsManager.getInstance().getSessionIndex();
            if (sessionIndex > 0) {
                if (eventData.Properties == null) {
                    // The key is added to the caller's own Properties object, and one is created
                    // when it is null.
                    eventData.Properties = new JSONObject();
                }
                eventData.Properties.put("session_index", sessionIndex);
            }
        } catch (Exception ignored) {
        }

        if (timestampSeconds <= 0) {
            // Milliseconds are truncated to whole seconds; for example, 12999 ms becomes 12.
            long currentTimeMillis = PrineRelAnalyticsManager.getInstance().getCurrentTimeFromServer();
            timestampSeconds = currentTimeMillis / 1000L;
        }

        // Locale.ENGLISH keeps the decimal point a dot whatever the device locale, so %f writes a
        // value of 1.5 as 1.500000 and the stored string stays valid JSON.
        String newEventData = String.format(Locale.ENGLISH, EVENTS_DATA_FORMAT,
                timestampSeconds,
                JSONObject.quote(eventData.EventName),
                JSONObject.quote(String.valueOf(eventData.EventType)),
                eventData.Value,
                JSONObject.quote(eventData.Currency != null ? eventData.Currency : ""),
                eventData.Properties != null ? ",\"properties\":" + eventData.Properties.toString() : ""
        );

        // The event is persisted first; the timer thread later reads the stored events back to
        // send them.
        PrineRelPreferences.getInstance().keepEventsData(newEventData);

        scheduleEventsSender();
    }

    private synchronized void scheduleEventsSender() {
        if (alreadyScheduled)
            return;
        // Setting the flag inside the synchronized method means concurrent callers create at most
        // one pending timer.
        alreadyScheduled = true;

        long elapsedTimeSinceLastSending = System.currentTimeMillis() - latestSendingTime;
        // Example: with 2 failures and 5,000 ms since the last send, the delay is 15,000 + 2 ×
        // 10,000 − 5,000 = 30,000 ms; at the cap of 15 failures the base can reach 165,000 ms.
        long timerValue = eventsSendPeriod + sendingErrorCount * errorCountFactor - elapsedTimeSinceLastSending;
        // A long gap since the last send would make the delay negative, so it is floored at one
        // second.
        timerValue = Math.max(1_000, timerValue);

        // Each schedule creates a new Timer with its own thread, and its task cancels the timer
        // when it runs.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This run is the timer's only task, so its thread ends with it.
                timer.cancel();
                // The flag is cleared before the decision so that the reschedule path below can
                // create a new timer.
                alreadyScheduled = false;
                if (!sendingEvents) {
                    sendEvents();
                } else {
                    // A batch is still in flight, so this waits another full delay instead of
                    // sending in parallel.
                    scheduleEventsSender();
                }
            }
        }, timerValue);
    }

    private void sendEvents() {
        try {
            sendingEvents = true;

            // Each element read back is the complete JSON object string stored by
            // trackEventInternal.
            JSONArray array = PrineRelPreferences.getInstance().getEventsDataForSending();
            StringBuilder builder = new StringBuilder();

            if (array != null && array.length() > 0) {
                latestSendingTime = System.currentTimeMillis();

                // Example: elements {a} and {b} build {a},{b}, and the trailing comma is cut off
                // below before the text goes inside the events array.
                for (int i = 0; i < array.length(); i++) {
                    builder.append(array.getString(i));
                    builder.append(",");
                }

                String appId = PrineRel.getInstance().getAppId();
                String userId = PrineRelAnalyticsManager.getInstance().getUserId();
                String appVersion = PrineRelUtil.appVersion(PrineRel.getInstance().getContext(), true);
                String eventsArrayStr = builder.length() > 0 ? builder.substring(0, builder.length() - 1) : "";

                // The events text is inserted between brackets without quotes, so each stored
                // object becomes an array element.
                final String requestData = String.format("{\"app_id\":\"%s\",\"user_id\":\"%s\",\"app_version\":\"%s\",\"events\":[%s]}",
                        appId,
                        userId,
                        appVersion,
                        eventsArrayStr);

                PrineRelLog.i("sendEvents Data : " + requestData);

                new PrineRelGenericRequest<JSONObject>(PrineRelGenericRequest.RequestType.SEND_EVENTS, "", new PrinerelResponseListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject res) {
                        PrineRelLog.i("sendEvents onResponse : " + res.toString());
                        try {
                            // Only a response that carries a Success key counts; any other
                            // response is treated as a failed send and lengthens the next delay.
                            if (res.has("Success")) {
                                sendingErrorCount = 0;
                                // Nothing is rescheduled after a success; the next tracked event
                                // starts a new timer.
                                PrineRelPreferences.getInstance().removeEventsData();
                            } else {
                                PrineRelLog.e("sendEvents Response Fail: ", new Exception("sendEvents response : " + res.toString() + " data : " + requestData), true);
                                onResponseError();
                            }
                        } catch (Exception e) {
                            PrineRelLog.e("sendEvents Response Exception: ", e, true);
                            onResponseError();
                        }
                        sendingEvents = false;
                    }

                    @Override
                    public void onError(String errorMessage, Exception ex) {
                        PrineRelLog.w("sendEvents request onError : " + errorMessage);
                        sendingEvents = false;
                        onResponseError();
                    }
                }).go(requestData);

            } else {
                // An empty or missing batch still clears the store and ends the cycle without
                // rescheduling.
                PrineRelPreferences.getInstance().removeEventsData();
                sendingEvents = false;
            }

        } catch (IllegalStateException ex) {
            // Exceptions thrown before the request is issued reset the flag and retry on the
            // normal delay, without counting as a failure.
            sendingEvents = false;
            scheduleEventsSender();
        } catch (Exception ex) {
            ex.printStackTrace();
            sendingEvents = false;
            scheduleEventsSender();
        }
    }

    private void onResponseError() {
        // Example: the fifth failure sets the count to 5, so the next delay base is 15,000 +
        // 50,000 ms.
        sendingErrorCount = Math.min(15, sendingErrorCount + 1);
        scheduleEventsSender();
    }

    /**
     * Returns null, and so creates no trace, when events are disabled, java.net.URL cannot parse
     * the address, the address has no host, or the host is not tracked.
     */
    public AMRHTTPRequestTrace startHTTPRequestTrace(String url, String method) {
        if (PrineRel.getInstance().getConfiguration() == null || !PrineRel.getInstance().getConfiguration().eventsActive()) {
            PrineRelLog.w("Event system is disabled ..! (startHTTPRequestTrace)");
            return null;
        }

        try {
            URL parsedUrl = new URL(url);
            String host = parsedUrl.getHost();
            if (host == null || host.isEmpty()) {
                return null;
            }

            if (!isTrackedHost(host)) {
                return null;
            }

            String traceMethod = method != null && !method.isEmpty() ? method : "GET";
            return new AMRHTTPRequestTrace(url, traceMethod);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A null or empty list means every host except prinerel.com domains is tracked.
     */
    public void setHTTPTrackingIncludedDomains(List<String> domains) {
        httpTrackingIncludedDomains = (domains == null || domains.isEmpty()) ? null : domains;
    }

    /**
     * prinerel.com and its subdomains always return false, so the SDK's own traffic is never
     * recorded. Matching is exact or by dot suffix: "api.example.com" matches "example.com", but
     * "myexample.com" does not.
     */
    private boolean isTrackedHost(String host) {
        if (host.equals("prinerel.com") || host.endsWith(".prinerel.com")) {
            return false;
        }

        // The field is read once into a local, so a concurrent call to
        // setHTTPTrackingIncludedDomains cannot swap the list partway through the loop.
        List<String> allowedDomains = httpTrackingIncludedDomains;
        if (allowedDomains == null) {
            return true;
        }

        for (String domain : allowedDomains) {
            if (host.equals(domain) || host.endsWith("." + domain)) {
                return true;
            }
        }

        return false;
    }

    public void trackHTTPRequest(String url,
                                 String method,
                                 double startedAtSeconds,
                                 double durationSeconds,
                                 int statusCode,
                                 long bytesSent,
                                 long bytesReceived,
                                 Exception error) {
        // Both public trackers share trackRequest and differ only in the event type string they
        // record.
        trackRequest(url, method, startedAtSeconds, durationSeconds, statusCode, bytesSent, bytesReceived, error, PrineRelEventData.EventTypeValues.HttpRequest);
    }

    public void trackSocketRequest(String url,
                                   String method,
                                   double startedAtSeconds,
                                   double durationSeconds,
                                   int statusCode,
                                   long bytesSent,
                                   long bytesReceived,
                                   Exception error) {
        trackRequest(url, method, startedAtSeconds, durationSeconds, statusCode, bytesSent, bytesReceived, error, PrineRelEventData.EventTypeValues.SocketRequest);
    }

    private void trackRequest(String url,
                              String method,
                              double startedAtSeconds,
                              double durationSeconds,
                              int statusCode,
                              long bytesSent,
                              long bytesReceived,
                              Exception error,
                              String eventType) {
        if (PrineRel.getInstance().getConfiguration() == null || !PrineRel.getInstance().getConfiguration().eventsActive()) {
            PrineRelLog.w("Prinerel not initialized yet od event system is disabled ..! " + eventType);
            return;
        }

        try {
            // Uri.parse does not validate its input, so a malformed URL shows up here as a null or
            // empty host and is skipped.
            Uri parsedUrl = Uri.parse(url);
            String host = parsedUrl.getHost();
            if (host == null || host.isEmpty()) {
                return;
            }

            if (!isTrackedHost(host)) {
                return;
            }

            String path = parsedUrl.getEncodedPath();
            if (path == null || path.isEmpty()) {
                // A URL with a host but no path is recorded with the path /.
                path = "/";
            }

            String resolvedMethod = method != null && !method.isEmpty() ? method : "GET";
            // Example: 0.1234 s rounds to 123 ms.
            long durationMs = Math.round(durationSeconds * 1000.0d);

            JSONObject properties = new JSONObject();
            properties.put("duration_ms", durationMs);
            properties.put("host", host);
            properties.put("method", resolvedMethod);
            properties.put("path", path);
            properties.put("status_code", statusCode);
            properties.put("url", url);
            // Negative byte counts are treated as unknown and left out.
            if (bytesReceived >= 0) {
                properties.put("response_bytes", bytesReceived);
            }
            if (bytesSent >= 0) {
                properties.put("request_bytes", bytesSent);
            }

            PrineRelEventData eventData = new PrineRelEventData();
            // The host is used as the event name, so all events from one host share a name.
            eventData.EventName = host;
            eventData.EventType = eventType;
            eventData.Value = 0.0d;
            eventData.Properties = properties;
            // The start time is truncated to whole seconds; a start below 1 gives 0 or less, which
            // makes trackEventInternal use server time instead.
            trackEventWithTimestamp(eventData, (long) startedAtSeconds);
        } catch (Exception e) {
            // Any failure while building the event is logged, and the request is not recorded.
            PrineRelLog.w(eventType + " failed: " + e.getMessage());
        }
    }
}
