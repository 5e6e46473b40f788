/*
 * Wraps one private SharedPreferences file behind a static instance that init replaces on each
 * call. Typed lifecycle getters and setters take any key, while the user id, session index and
 * first-session time use fixed keys. Events are kept as one JSON array string: keepEventsData
 * appends to it, getEventsDataForSending returns it and notes its length, and removeEventsData
 * drops that many from the front, so these calls are meant to go get, send, remove.
 */
package prinerel.sdk.base;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

/**
 * The SDK's stored state over SharedPreferences: lifecycle values, the user id, and the events
 * kept until a send succeeds. Null until PrineRel init.
 */
public class PrineRelPreferences {
    private static final String PREFS_NAME = "PrineRelPreferences";
    private static final String KEY_EVENTS_DATA = "PrineRel.eventsData";
    private static final String KEY_USER_ID = "PrineRel.userId";
    private static final String KEY_SESSION_INDEX = "AMRLifecycle.sessionIndex";
    private static final String KEY_FIRST_SESSION_STARTED_AT = "PrineRel.firstSessionStartedAt";
    private static PrineRelPreferences instance = null;
    private final SharedPreferences preferences;
    /**
     * How many of the kept events the last getEventsDataForSending handed out; removeEventsData
     * removes those, so events kept during a send stay for the next one.
     */
    private int sendingCount;

    private PrineRelPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Package-private, so only code in prinerel.sdk.base, such as PrineRel.init, can create the
     * instance; each call makes a new one.
     */
    static synchronized void init(Context context) {
        instance = new PrineRelPreferences(context);
    }

    public static PrineRelPreferences getInstance() {
        return instance;
    }

    public String getLifecycleString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void setLifecycleString(String key, String value) {
        // apply writes to disk in the background, but the getters see the new value at once.
        preferences.edit().putString(key, value).apply();
    }

    public boolean getLifecycleBool(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void setLifecycleBool(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public long getLifecycleLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void setLifecycleLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public int getLifecycleInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void setLifecycleInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public int getLifecycleSessionIndex() {
        return getLifecycleInt(KEY_SESSION_INDEX, 0);
    }

    /**
     * When the first session started, as stored by SDK versions before lifecycle events; 0 when
     * none has.
     */
    public long getFirstSessionStartedAt() {
        return preferences.getLong(KEY_FIRST_SESSION_STARTED_AT, 0);
    }

    public String getUserId() {
        // Null until a user id is stored, which PrineRelAnalyticsManager.getUserId takes as the
        // sign to make one.
        return preferences.getString(KEY_USER_ID, null);
    }

    public void setUserId(String userId) {
        preferences.edit().putString(KEY_USER_ID, userId).apply();
    }

    /**
     * Synchronized, so two threads adding at once cannot both read the old array and lose one
     * event.
     */
    public synchronized void keepEventsData(String eventData) {
        JSONArray events = readEvents();
        // The event is stored as a string element and is not parsed.
        events.put(eventData);
        preferences.edit().putString(KEY_EVENTS_DATA, events.toString()).apply();
    }

    public synchronized JSONArray getEventsDataForSending() {
        JSONArray events = readEvents();
        // If 3 events are handed out and 2 more are kept while they are being sent, the array
        // holds 5, and removeEventsData keeps only the last 2.
        sendingCount = events.length();
        return events;
    }

    public synchronized void removeEventsData() {
        JSONArray events = readEvents();
        JSONArray kept = new JSONArray();
        // Starts after the handed-out events; when more were handed out than remain, nothing is
        // kept.
        for (int i = sendingCount; i < events.length(); i++)
            kept.put(events.opt(i));
        // Reset, so a second remove without a new get keeps every event.
        sendingCount = 0;
        preferences.edit().putString(KEY_EVENTS_DATA, kept.toString()).apply();
    }

    private JSONArray readEvents() {
        try {
            // An empty store reads as an empty array.
            return new JSONArray(preferences.getString(KEY_EVENTS_DATA, "[]"));
        } catch (Exception e) {
            PrineRelLog.e("Kept events could not be read: ", e, false);
            // An unreadable store counts as empty, so the next keepEventsData overwrites it with
            // just the new event.
            return new JSONArray();
        }
    }
}
