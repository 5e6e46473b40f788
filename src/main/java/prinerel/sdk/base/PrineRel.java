/*
 * Keeps the SDK's start-up values in one lazily created instance made with double-checked locking;
 * init must succeed before the getters return anything but null or false.
 */
package prinerel.sdk.base;

import android.content.Context;

/**
 * The SDK's start: init keeps the configuration, readies the preferences and starts the lifecycle
 * events.
 */
public class PrineRel {
    private static final Object lock = new Object();
    /**
     * Volatile, so a thread that sees the instance without taking the lock sees it fully built.
     */
    private static volatile PrineRel instance = null;
    private PrineRelConfiguration configuration;
    private Context context;
    private String appId;
    private boolean initStarted;

    private PrineRel() {
    }

    public static PrineRel getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null)
                    instance = new PrineRel();
            }
        }
        return instance;
    }

    public void init(PrineRelConfiguration configuration) {
        // A rejected configuration only logs a warning and leaves any earlier state as it was.
        if (configuration == null || configuration.getContext() == null || configuration.getAppId() == null || configuration.getAppId().isEmpty()) {
            PrineRelLog.w("PrineRel init needs a configuration with a context and an app id ..!");
            return;
        }
        this.configuration = configuration;
        // The application context is kept, so an activity passed in is not held.
        context = configuration.getContext().getApplicationContext();
        appId = configuration.getAppId();
        // Preferences come first, since PrineRelPreferences.getInstance is null until then; a
        // second valid init replaces the kept values and calls start again.
        PrineRelPreferences.init(context);
        initStarted = true;
        AMRLifecycleEventsManager.getInstance().start(context);
    }

    public PrineRelConfiguration getConfiguration() {
        return configuration;
    }

    public boolean isInitStarted() {
        return initStarted;
    }

    public String getAppId() {
        return appId;
    }

    public Context getContext() {
        return context;
    }
}
