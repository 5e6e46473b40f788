/*
 * Checks the lifecycle events the SDK sends to a local events server: launch, version update,
 * foreground and background timing with session expiry, and device changes. Each test first seeds
 * state through package info, SharedPreferences or PrineRelPreferences, then starts the SDK. It
 * waits for named events with await, which also returns the event's JSON. names() gives events in
 * arrival order, so the list assertions check both content and sequence.
 */
package prinerel.sdk.base;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AMRLifecycleEventsManagerTest {

    @Test
    public void firstLaunchSendsInstallLaunchSessionAndForeground() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Install time is set 90 s in the past so that install_to_first_session_delay can be
        // checked. The 89 to 95 window allows for rounding to seconds and for the test's own run
        // time.
        long installedAt = System.currentTimeMillis() - 90_000;
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = installedAt;
        EventsServer events = new EventsServer();
        events.startSdk(true);
        events.await("app_foreground");

        assertEquals(Arrays.asList("app_install", "app_launch", "session_start", "install_to_first_session_delay", "app_foreground"),
                events.names());
        // Both launch tests expect the app's version name to be 1.9.8.
        assertEquals("1.9.8", events.await("app_install").getJSONObject("properties").getString("version"));
        assertEquals("lifecycle", events.await("session_start").getString("type"));
        long delay = events.await("install_to_first_session_delay").getJSONObject("properties").getLong("delay_seconds");
        assertTrue(delay >= 89 && delay <= 95);
    }

    @Test
    public void launchUnderANewVersionSendsAppUpdate() throws Exception {
        // Simulates an earlier run of 1.9.7 at session index 4. Launching must send app_update
        // from 1.9.7 to 1.9.8, number the new session 5, and send no app_install.
        RuntimeEnvironment.getApplication().getSharedPreferences("PrineRelPreferences", 0).edit()
                .putString("AMRLifecycle.installVersion", "1.9.7")
                .putString("AMRLifecycle.lastSeenVersion", "1.9.7")
                .putInt("AMRLifecycle.sessionIndex", 4)
                .commit();
        EventsServer events = new EventsServer();
        events.startSdk(true);

        JSONObject update = events.await("app_update").getJSONObject("properties");
        assertEquals("1.9.7", update.getString("from"));
        assertEquals("1.9.8", update.getString("to"));
        assertEquals(5, events.await("session_start").getJSONObject("properties").getInt("session_index"));
        assertFalse(events.names().contains("app_install"));
    }

    @Test
    public void backgroundAfter700MsAndANewSessionAfterThirtyMinutesAway() throws Exception {
        // The activity is created and resumed before the SDK starts. Pausing and stopping it later
        // is what moves the app to the background.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        EventsServer events = new EventsServer();
        events.startSdk(true);
        events.await("app_foreground");

        activity.pause().stop();
        // Background is expected 700 ms after the activity stops. At 699 ms of looper time nothing
        // may arrive; the real 300 ms sleep gives a premature event time to reach the server; the
        // last 1 ms triggers it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(699));
        Thread.sleep(300);
        assertFalse(events.names().contains("app_background"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        events.await("app_background");
        // Lets every pending send finish before the stored foreground time is changed.
        EventsServer.awaitAllSent();

        // lastForegroundAt is kept in seconds. Moving it 31 minutes back makes the restart end the
        // old session as expired, stamped with that old time. A new session then starts, and index
        // 6 in the list is that second session_start with index 2.
        long thirtyOneMinutesAgo = System.currentTimeMillis() / 1000 - 31 * 60;
        PrineRelPreferences.getInstance().setLifecycleLong("AMRLifecycle.lastForegroundAt", thirtyOneMinutesAgo);
        activity.restart();

        JSONObject end = events.await("session_end");
        assertTrue(end.getJSONObject("properties").getBoolean("expired"));
        assertEquals(thirtyOneMinutesAgo, end.getLong("time_stamp"));
        events.await("app_foreground");
        assertEquals(Arrays.asList("app_install", "app_launch", "session_start", "app_foreground",
                        "app_background", "session_end", "session_start", "app_foreground"),
                events.names());
        assertEquals(2, events.events.get(6).getJSONObject("properties").getInt("session_index"));
    }

    @Test
    public void localeTimeZoneNetworkAndMemoryChangesSendTheirs() throws Exception {
        Locale locale = Locale.getDefault();
        TimeZone timeZone = TimeZone.getDefault();
        Application app = RuntimeEnvironment.getApplication();
        EventsServer events = new EventsServer();
        events.startSdk(true);
        try {
            // Each change is triggered as the system would: broadcasts for locale and time zone,
            // onLowMemory, and onLost on every registered network callback. The finally block
            // restores the JVM defaults for later tests.
            Locale.setDefault(Locale.FRANCE);
            app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
            // Picks a zone different from the current one, so a change is always seen.
            TimeZone.setDefault(TimeZone.getTimeZone(timeZone.getID().equals("Asia/Tokyo") ? "Europe/Paris" : "Asia/Tokyo"));
            app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            shadowOf(Looper.getMainLooper()).idle();
            app.onLowMemory();
            ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
            for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
                callback.onLost(connectivity.getActiveNetwork());

            JSONObject localeChange = events.await("locale_change").getJSONObject("properties");
            assertEquals(locale.toString(), localeChange.getString("from"));
            // Locale.FRANCE prints as fr_FR, and losing the network is reported with to set to
            // offline.
            assertEquals("fr_FR", localeChange.getString("to"));
            assertEquals(TimeZone.getDefault().getID(), events.await("timezone_change").getJSONObject("properties").getString("to"));
            assertEquals("offline", events.await("network_change").getJSONObject("properties").getString("to"));
            events.await("low_memory_warning");
        } finally {
            Locale.setDefault(locale);
            TimeZone.setDefault(timeZone);
        }
    }
}
