package prinerel.sdk.base;

import java.util.UUID;

public class PrineRelAnalyticsManager {
    private static final Object lock = new Object();
    private static volatile PrineRelAnalyticsManager instance = null;

    private PrineRelAnalyticsManager() {
    }

    public static PrineRelAnalyticsManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null)
                    instance = new PrineRelAnalyticsManager();
            }
        }
        return instance;
    }

    /**
     * The current time in milliseconds.
     */
    public long getCurrentTimeFromServer() {
        return System.currentTimeMillis();
    }

    /**
     * One id generated on first use and kept in preferences, so it stays the same across starts.
     */
    public synchronized String getUserId() {
        PrineRelPreferences prefs = PrineRelPreferences.getInstance();
        String userId = prefs.getUserId();
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.setUserId(userId);
        }
        return userId;
    }
}
