/*
 * Turns app lifecycle and device-state changes into Lifecycle events sent through
 * PrineRelEventManager. start queues the cold-launch pass on a single-thread executor, then
 * registers activity, locale, timezone, memory, network and, on API 29+, thermal callbacks. Each
 * of those callbacks hands its event to the same executor, so events are emitted in the order they
 * are queued. Install version, session index, session start and last background time persist in
 * PrineRelPreferences under AMRLifecycle.* keys, in server-adjusted epoch seconds. A session is
 * closed only when the app comes back more than 30 minutes after it last went to the background.
 */
package prinerel.sdk.base;

import prinerel.sdk.model.PrineRelEventData;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class AMRLifecycleEventsManager {

    /**
     * Both expiry checks use a strict greater-than, so a gap of exactly 1800 s keeps the session
     * open.
     */
    private static final long SESSION_TIMEOUT_SECONDS      = 30 * 60L;   // 1800 s

    // Preference keys (all under AMRLifecycle.* namespace)
    private static final String KEY_INSTALL_VERSION        = "AMRLifecycle.installVersion";
    private static final String KEY_INSTALL_TIMESTAMP      = "AMRLifecycle.installTimestamp";
    private static final String KEY_INSTALL_TIMESTAMP_SOURCE = "AMRLifecycle.installTimestampSource";
    private static final String KEY_LAST_SEEN_VERSION      = "AMRLifecycle.lastSeenVersion";
    private static final String KEY_SESSION_INDEX          = "AMRLifecycle.sessionIndex";
    private static final String KEY_SESSION_STARTED_AT     = "AMRLifecycle.sessionStartedAt";
    private static final String KEY_LAST_FOREGROUND_AT     = "AMRLifecycle.lastForegroundAt";
    /**
     * Once true, install_to_first_session_delay is never emitted again; it is set on the
     * already-seen-session path and after the first attempt.
     */
    private static final String KEY_INSTALL_DELAY_REPORTED = "AMRLifecycle.installToFirstSessionDelayReported";

    /**
     * volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile AMRLifecycleEventsManager instance;

    /**
     * Returns 0 when preferences are not yet available.
     */
    int getSessionIndex() {
        PrineRelPreferences prefs = PrineRelPreferences.getInstance();
        return prefs != null ? prefs.getLifecycleSessionIndex() : 0;
    }

    public static AMRLifecycleEventsManager getInstance() {
        if (instance == null) {
            synchronized (AMRLifecycleEventsManager.class) {
                if (instance == null) {
                    instance = new AMRLifecycleEventsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Guards start so only the first call registers callbacks and runs the cold launch.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Every trackLifecycleEvent call and every lifecycle preference write from a handler runs on
     * this one thread, so onColdLaunch finishes before any queued handleForeground or
     * handleBackground begins.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler used only to delay and cancel the background check.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Starts out as foreground with one started activity.
    private int startedActivityCount = 1;
    private boolean inForeground = true;
    /**
     * Non-null while a background transition is waiting out its grace period; the next activity
     * start cancels it.
     */
    private Runnable pendingBackgroundCheck;

    // Tracked to detect actual changes (register-time initial state seeded).
    private String currentLocale;
    private String currentTimezone;
    // Current network type: "wifi" | "cellular" | "offline".
    private String currentNetworkStatus;
    // Last thermal status reported by PowerManager; -1 = unknown.
    private int currentThermalStatus = -1;

    private AMRLifecycleEventsManager() {}

    /**
     * Registers lifecycle callbacks and starts the cold-launch detection pass.
     * Safe to call multiple times — only the first call has any effect.
     */
    public void start(Context context) {
        // compareAndSet makes check-and-set atomic, so concurrent callers still get at most one
        // start.
        if (!started.compareAndSet(false, true)) return;

        // The cold launch runs off the caller's thread; any exception is logged and the rest of
        // the pass is skipped.
        executor.execute(() -> {
            try {
                onColdLaunch(context);
            } catch (Exception e) {
                PrineRelLog.w("AMRLifecycle onColdLaunch error: " + e.getMessage());
            }
        });
        // Registration happens on the caller's thread, but any event those callbacks produce is
        // queued behind the cold-launch task.
        registerSystemCallbacks(context);
    }

    // -------------------------------------------------------------------------
    // Cold launch
    // -------------------------------------------------------------------------

    private void onColdLaunch(Context context) {
        PrineRelPreferences prefs = PrineRelPreferences.getInstance();
        // Without preferences the whole pass is skipped, including the session bookkeeping and
        // app_launch.
        if (prefs == null) return;

        String currentVersion = PrineRelUtil.appVersion(context, true);
        // All stored lifecycle times use this server-adjusted clock, except the install timestamp
        // taken from PackageManager.
        long nowSeconds = serverSeconds();

        // An empty install version marks the first run of this lifecycle tracking on the device.
        if (prefs.getLifecycleString(KEY_INSTALL_VERSION, "").isEmpty()) {
            // A session already started earlier: seed install_version + last_seen_version
            // without emitting app_install.
            if (prefs.getFirstSessionStartedAt() > 0) {
                prefs.setLifecycleString(KEY_INSTALL_VERSION, currentVersion);
                prefs.setLifecycleString(KEY_LAST_SEEN_VERSION, currentVersion);
                // Skip install_to_first_session_delay for this case.
                prefs.setLifecycleBool(KEY_INSTALL_DELAY_REPORTED, true);
            } else {
                // If the package lookup fails this is the current server time, so the delay
                // reported later comes out near zero.
                long installTs = getInstallTime(context);
                prefs.setLifecycleString(KEY_INSTALL_VERSION, currentVersion);
                prefs.setLifecycleLong(KEY_INSTALL_TIMESTAMP, installTs);
                prefs.setLifecycleString(KEY_INSTALL_TIMESTAMP_SOURCE, "package_first_install_time");
                prefs.setLifecycleString(KEY_LAST_SEEN_VERSION, currentVersion);

                JSONObject props = new JSONObject();
                try {
                    props.put("version", currentVersion);
                    props.put("timestamp_source", "package_first_install_time");
                } catch (Exception ignored) {}
                trackLifecycleEvent("app_install", props);
            }

        } else {
            // Subsequent cold launch — check for app_update.
            String lastSeen = prefs.getLifecycleString(KEY_LAST_SEEN_VERSION, "");
            // An empty last-seen version skips app_update. Example: "1.2" is stored and "1.3" is
            // running, so app_update goes from 1.2 to 1.3 and 1.3 is stored; an unchanged version
            // writes nothing.
            if (!lastSeen.isEmpty() && !lastSeen.equals(currentVersion)) {
                JSONObject props = new JSONObject();
                try {
                    props.put("from", lastSeen);
                    props.put("to", currentVersion);
                } catch (Exception ignored) {}
                trackLifecycleEvent("app_update", props);
                prefs.setLifecycleString(KEY_LAST_SEEN_VERSION, currentVersion);
            }
        }

        // app_launch — emitted immediately on cold launch.
        {
            JSONObject props = new JSONObject();
            try { props.put("version", currentVersion); } catch (Exception ignored) {}
            trackLifecycleEvent("app_launch", props);
        }

        // These values come from the previous process; 0 means they were never stored.
        long lastForegroundAt = prefs.getLifecycleLong(KEY_LAST_FOREGROUND_AT, 0);
        long sessionStartedAt = prefs.getLifecycleLong(KEY_SESSION_STARTED_AT, 0);

        // Emit expired session_end if the previous session is still open.
        if (lastForegroundAt > 0 && sessionStartedAt > 0
                && (nowSeconds - lastForegroundAt) > SESSION_TIMEOUT_SECONDS) {
            // Example: last background at 10,000 s and now 12,000 s gives a gap of 2,000 > 1,800,
            // so a session_end is emitted. Within the timeout no session_end is sent, yet a new
            // session still starts below.
            emitSessionEnd(prefs, lastForegroundAt, sessionStartedAt);
        }

        // New session — cold launch always starts a fresh session.
        prefs.setLifecycleInt(KEY_SESSION_INDEX, prefs.getLifecycleSessionIndex() + 1);
        // Session start and last-foreground are both reset to now, so a later expiry check in this
        // process measures from here until the first background overwrites it.
        prefs.setLifecycleLong(KEY_SESSION_STARTED_AT, nowSeconds);
        prefs.setLifecycleLong(KEY_LAST_FOREGROUND_AT, nowSeconds);

        trackLifecycleEvent("session_start", null);

        // install_to_first_session_delay — only for the true-install path.
        if (!prefs.getLifecycleBool(KEY_INSTALL_DELAY_REPORTED, false)) {
            // The seeded path never stores an install timestamp, so it reads 0 and the event is
            // skipped. Example: installed at 5,000 s and now 5,090 s gives delay_seconds 90.
            long installTs = prefs.getLifecycleLong(KEY_INSTALL_TIMESTAMP, 0);
            if (installTs > 0) {
                JSONObject props = new JSONObject();
                try {
                    props.put("delay_seconds", nowSeconds - installTs);
                    props.put("source", prefs.getLifecycleString(KEY_INSTALL_TIMESTAMP_SOURCE,
                            "package_first_install_time"));
                } catch (Exception ignored) {}
                trackLifecycleEvent("install_to_first_session_delay", props);
            }
            // Marked reported even when nothing was emitted, so only the first cold launch ever
            // tries.
            prefs.setLifecycleBool(KEY_INSTALL_DELAY_REPORTED, true);
        }

        // The cold launch ends with app_foreground, matching inForeground starting as true.
        trackLifecycleEvent("app_foreground", null);
    }

    // -------------------------------------------------------------------------
    // Foreground / Background
    // -------------------------------------------------------------------------

    private void handleForeground() {
        PrineRelPreferences prefs = PrineRelPreferences.getInstance();
        if (prefs == null) return;
        long nowSeconds = serverSeconds();
        long lastForegroundAt = prefs.getLifecycleLong(KEY_LAST_FOREGROUND_AT, 0);
        long sessionStartedAt = prefs.getLifecycleLong(KEY_SESSION_STARTED_AT, 0);

        // Start a new session only when returning after more than the session timeout.
        // app_launch and install_to_first_session_delay are not emitted here.
        if (lastForegroundAt > 0 && sessionStartedAt > 0
                && (nowSeconds - lastForegroundAt) > SESSION_TIMEOUT_SECONDS) {
            // The same expiry rule as the cold launch applies here. Within the timeout the session
            // continues and only app_foreground is sent. The last-foreground key is not updated
            // here, so it keeps the last background time until the next handleBackground.
            emitSessionEnd(prefs, lastForegroundAt, sessionStartedAt);
            prefs.setLifecycleInt(KEY_SESSION_INDEX, prefs.getLifecycleSessionIndex() + 1);
            prefs.setLifecycleLong(KEY_SESSION_STARTED_AT, nowSeconds);
            trackLifecycleEvent("session_start", null);
        }

        trackLifecycleEvent("app_foreground", null);
    }

    private void handleBackground() {
        long nowSeconds = serverSeconds();
        PrineRelPreferences prefs = PrineRelPreferences.getInstance();
        if (prefs != null) {
            // Despite the key name, this records when the app went to the background, and both
            // expiry checks measure from it. If preferences are missing, app_background is still
            // sent.
            prefs.setLifecycleLong(KEY_LAST_FOREGROUND_AT, nowSeconds);
        }
        // session_end is emitted only on timeout-expiry, not on every background.
        trackLifecycleEvent("app_background", null);
    }

    /** Emits a {@code session_end} event for an expired session.
     * {@code duration_seconds} is measured from the session start to the last foreground timestamp.*/
    private void emitSessionEnd(PrineRelPreferences prefs, long lastForegroundAt, long sessionStartedAt) {
        JSONObject props = new JSONObject();
        try {
            // Example: session started at 8,000 s and last background at 10,000 s gives 2,000.
            props.put("duration_seconds", lastForegroundAt - sessionStartedAt);
            props.put("expired", true);
        } catch (Exception ignored) {}
        // Timestamped at the last background moment rather than at the time expiry was detected.
        trackLifecycleEventWithTimestamp("session_end", props, lastForegroundAt);
    }

    // -------------------------------------------------------------------------
    // System callback registration
    // -------------------------------------------------------------------------

    private void registerSystemCallbacks(Context context) {
        try {
            // Any exception here or in a registration below aborts every later registration in
            // this block; it is logged, not rethrown.
            Application app = (Application) context.getApplicationContext();

            registerActivityCallbacks(app);
            registerLocaleReceiver(app);
            registerTimezoneReceiver(app);
            registerMemoryCallbacks(app);

            // Initial network status — captured before the callback so first emit has a valid "from".
            currentNetworkStatus = getCurrentNetworkStatus(context);
            // registerNetworkCallback catches its own failures, so they do not stop thermal
            // registration.
            registerNetworkCallback(context);

            // Thermal status listener requires API 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                registerThermalListener(context);
            }

        } catch (Exception e) {
            PrineRelLog.w("AMRLifecycle registerSystemCallbacks error: " + e.getMessage());
        }
    }

    private void registerActivityCallbacks(Application app) {
        // Activity callbacks arrive on the main thread, where the counter and flags are changed;
        // the handlers they trigger run on the executor.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle s) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle s) {}
            @Override public void onActivityDestroyed(Activity a) {}

            @Override
            public void onActivityStarted(Activity a) {
                startedActivityCount++;
                // Starting any activity cancels a pending background check. A stop followed by a
                // start within 700 ms, such as switching activities, therefore produces neither
                // app_background nor app_foreground.
                if (pendingBackgroundCheck != null) {
                    mainHandler.removeCallbacks(pendingBackgroundCheck);
                    pendingBackgroundCheck = null;
                }
                // Foreground is reported only on the step from zero to one started activity after
                // a background was confirmed.
                if (!inForeground && startedActivityCount == 1) {
                    inForeground = true;
                    executor.execute(() -> {
                        try { handleForeground(); } catch (Exception e) {
                            PrineRelLog.w("AMRLifecycle handleForeground error: " + e.getMessage());
                        }
                    });
                }
            }

            @Override
            public void onActivityStopped(Activity a) {
                // Clamped so an unmatched stop cannot push the count below zero.
                if (startedActivityCount > 0) startedActivityCount--;
                if (startedActivityCount == 0 && inForeground) {
                    pendingBackgroundCheck = () -> {
                        pendingBackgroundCheck = null;
                        // Checked again when the delay runs, so a background is declared only if
                        // nothing restarted during the grace period.
                        if (startedActivityCount == 0 && inForeground) {
                            inForeground = false;
                            executor.execute(() -> {
                                try { handleBackground(); } catch (Exception e) {
                                    PrineRelLog.w("AMRLifecycle handleBackground error: " + e.getMessage());
                                }
                            });
                        }
                    };
                    // 700 ms grace period before the app counts as backgrounded.
                    mainHandler.postDelayed(pendingBackgroundCheck, 700);
                }
            }
        });
    }

    private void registerLocaleReceiver(Application app) {
        // Seeded at registration so the first broadcast has a "from" value to compare against.
        currentLocale = getCurrentLocale();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String newLocale = getCurrentLocale();
                    String prev = currentLocale;
                    currentLocale = newLocale;
                    // Only a real change emits; the props are built on the broadcast thread and
                    // the event is queued on the executor.
                    if (prev != null && !prev.equals(newLocale)) {
                        JSONObject props = new JSONObject();
                        props.put("from", prev);
                        props.put("to", newLocale);
                        executor.execute(() -> trackLifecycleEvent("locale_change", props));
                    }
                } catch (Exception ignored) {}
            }
        }, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    private void registerTimezoneReceiver(Application app) {
        // Seeded with the default zone ID, e.g. "Europe/Berlin", so changes can be reported as
        // from/to IDs.
        currentTimezone = TimeZone.getDefault().getID();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String newTz = TimeZone.getDefault().getID();
                    String prev = currentTimezone;
                    currentTimezone = newTz;
                    // A broadcast that leaves the zone ID unchanged emits nothing.
                    if (prev != null && !prev.equals(newTz)) {
                        JSONObject props = new JSONObject();
                        props.put("from", prev);
                        props.put("to", newTz);
                        executor.execute(() -> trackLifecycleEvent("timezone_change", props));
                    }
                } catch (Exception ignored) {}
            }
        }, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
    }

    private void registerMemoryCallbacks(Application app) {
        app.registerComponentCallbacks(new ComponentCallbacks2() {
            @Override public void onConfigurationChanged(Configuration newConfig) {}

            @Override
            public void onLowMemory() {
                // onLowMemory always reports, with no properties.
                executor.execute(() -> trackLifecycleEvent("low_memory_warning", null));
            }

            @Override
            public void onTrimMemory(int level) {
                // Only report the running-critical and running-low levels.
                if (level == TRIM_MEMORY_RUNNING_CRITICAL
                        || level == TRIM_MEMORY_RUNNING_LOW) {
                    // Same event name as onLowMemory, but with the trim level attached.
                    JSONObject props = new JSONObject();
                    try { props.put("level", level); } catch (Exception ignored) {}
                    executor.execute(() -> trackLifecycleEvent("low_memory_warning", props));
                }
            }
        });
    }

    /**
     * Registers a default-network callback to detect network type changes.
     * */
    private void registerNetworkCallback(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager no network callback is registered; the seeded status stays
        // as it is.
        if (cm == null) return;
        try {
            // Callback failures are swallowed per event, so one bad callback does not unregister
            // anything.
            cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onCapabilitiesChanged(Network network,
                                                  NetworkCapabilities caps) {
                    try {
                        String newStatus = networkStatusFromCaps(caps);
                        String prev = currentNetworkStatus;
                        // The stored status changes only when the mapped type differs, so repeated
                        // capability updates on the same transport emit nothing.
                        if (prev != null && !prev.equals(newStatus)) {
                            currentNetworkStatus = newStatus;
                            JSONObject props = new JSONObject();
                            props.put("from", prev);
                            props.put("to", newStatus);
                            executor.execute(() -> trackLifecycleEvent("network_change", props));
                        }
                    } catch (Exception ignored) {}
                }

                @Override
                public void onLost(Network network) {
                    try {
                        String prev = currentNetworkStatus;
                        // Avoid duplicate offline emissions.
                        if (!"offline".equals(prev)) {
                            currentNetworkStatus = "offline";
                            JSONObject props = new JSONObject();
                            // A null previous status is reported as "wifi".
                            props.put("from", prev != null ? prev : "wifi");
                            props.put("to", "offline");
                            executor.execute(() -> trackLifecycleEvent("network_change", props));
                        }
                    } catch (Exception ignored) {}
                }
            });
        } catch (Exception e) {
            PrineRelLog.w("AMRLifecycle registerNetworkCallback error: " + e.getMessage());
        }
    }

    /**
     * Broadcast-based variant of the network change detection: it re-queries the active network on
     * each CONNECTIVITY_ACTION and emits network_change only when the mapped status differs.
     */
    private void registerLegacyNetworkReceiver(Application app, Context context) {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                try {
                    String newStatus = getCurrentNetworkStatus(ctx);
                    String prev = currentNetworkStatus;
                    if (prev != null && !prev.equals(newStatus)) {
                        currentNetworkStatus = newStatus;
                        JSONObject props = new JSONObject();
                        props.put("from", prev);
                        props.put("to", newStatus);
                        executor.execute(() -> trackLifecycleEvent("network_change", props));
                    }
                } catch (Exception ignored) {}
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Registers a thermal-status listener (Android 10+).
     * */
    private void registerThermalListener(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm == null) return;
        try {
            // The field starts at -1, so the first status received is stored without emitting an
            // event.
            pm.addThermalStatusListener(status -> {
                try {
                    int prev = currentThermalStatus;
                    if (prev != status) {
                        if (prev >= 0) { // -1 = initial, emit nothing on first set
                            JSONObject props = new JSONObject();
                            props.put("from", thermalStatusString(prev));
                            props.put("to", thermalStatusString(status));
                            executor.execute(() -> trackLifecycleEvent("thermal_state_change", props));
                        }
                        // Updated after the props are built, so "from" still holds the old status.
                        currentThermalStatus = status;
                    }
                } catch (Exception ignored) {}
            });
        } catch (Exception e) {
            PrineRelLog.w("AMRLifecycle registerThermalListener error: " + e.getMessage());
        }
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private void trackLifecycleEvent(String eventName, JSONObject properties) {
        // -1 selects the current time in trackLifecycleEventWithTimestamp.
        trackLifecycleEventWithTimestamp(eventName, properties, -1);
    }

    /**
     * @param timestampSeconds Unix-epoch seconds to use as the event timestamp.
     *                         Pass {@code -1} to use "now" (normal behaviour).
     */
    private void trackLifecycleEventWithTimestamp(String eventName,
                                                  JSONObject properties,
                                                  long timestampSeconds) {
        try {
            PrineRelEventData event = new PrineRelEventData();
            event.EventName = eventName;
            event.EventType = PrineRelEventData.EventTypeValues.Lifecycle;
            // Lifecycle events always carry a value of 0.0.
            event.Value = 0.0;
            event.Properties = properties;
            // Any non-positive timestamp, not only -1, falls back to trackEvent.
            if (timestampSeconds > 0) {
                PrineRelEventManager.getInstance().trackEventWithTimestamp(event, timestampSeconds);
            } else {
                PrineRelEventManager.getInstance().trackEvent(event);
            }
        } catch (Exception e) {
            // Failures are logged and the event is dropped.
            PrineRelLog.w("AMRLifecycle trackEvent error: " + e.getMessage());
        }
    }

    /**
     * Returns server-adjusted time in seconds.
     */
    private long serverSeconds() {
        // Integer division truncates. Example: 1,700,000,000,999 ms becomes 1,700,000,000 s.
        return PrineRelAnalyticsManager.getInstance().getCurrentTimeFromServer() / 1000;
    }

    /** Returns install time in seconds from PackageManager. */
    private long getInstallTime(Context context) {
        try {
            // firstInstallTime is in milliseconds and is truncated to seconds like serverSeconds.
            return context.getPackageManager()
                      .getPackageInfo(context.getPackageName(), 0).firstInstallTime / 1000;
        } catch (Exception e) {
            // Falls back to the current server time, which makes the stored install time equal to
            // the first session start.
            return serverSeconds();
        }
    }

    private String getCurrentLocale() {
        // Yields values such as "en_US", used as the from/to values of locale_change.
        return Locale.getDefault().toString();
    }

    /**
     * Derives the wire network-status string from the active network's
     * capabilities.
     */
    private String getCurrentNetworkStatus(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing service, no active network or any exception all read as "offline".
            if (cm == null) return "offline";
            Network network = cm.getActiveNetwork();
            if (network == null) return "offline";
            return networkStatusFromCaps(cm.getNetworkCapabilities(network));
        } catch (Exception e) {
            return "offline";
        }
    }

    private String networkStatusFromCaps(NetworkCapabilities caps) {
        if (caps == null) return "offline";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))     return "wifi";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
        // Any other transport, such as ethernet, is reported as "wifi", so the value is always one
        // of three strings.
        return "wifi";
    }

    /** Maps int ThermalStatus to the wire string. */
    private String thermalStatusString(int status) {
        // Severe through shutdown all collapse to "critical". None and unknown codes map to
        // "nominal".
        switch (status) {
            // Light maps to "fair" and moderate to "serious".
            case PowerManager.THERMAL_STATUS_LIGHT:    return "fair";
            case PowerManager.THERMAL_STATUS_MODERATE: return "serious";
            case PowerManager.THERMAL_STATUS_SEVERE: case PowerManager.THERMAL_STATUS_CRITICAL:
            case PowerManager.THERMAL_STATUS_EMERGENCY: case PowerManager.THERMAL_STATUS_SHUTDOWN: return "critical";
            // The -1 initial value never reaches here, because the listener only maps statuses
            // once a previous status is known.
            default: return "nominal";
        }
    }
}
