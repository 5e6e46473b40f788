/*
 * Holds one analytics event as public mutable fields: name, type and currency strings, a numeric
 * value, and optional JSON properties.
 */
package prinerel.sdk.model;

import org.json.JSONObject;

public class PrineRelEventData {
    // dimensions
    public String EventName;
    public String EventType;
    /**
     * A null currency is sent as an empty quoted string.
     */
    public String Currency;

    // measurements
    public double Value;

    // optional dims
    public JSONObject Properties;

    /**
     * Type strings for EventType; the event manager uses HttpRequest and SocketRequest for tracked
     * network calls.
     */
    public static class EventTypeValues {
        public static final String Lifecycle = "lifecycle";
        public static final String ScreenView = "screen_view";
        public static final String Sink = "sink";
        public static final String Source = "source";
        public static final String User = "user";
        public static final String Design = "design";
        public static final String Log = "log";
        public static final String Monitor = "monitor";
        public static final String HttpRequest = "http_request";
        public static final String SocketRequest = "socket_request";
    }

}
