/*
 * Runs as one Robolectric test with no assertions, so it prints results rather than checking them.
 * Each phase waits for the one before it by polling. Event delivery is detected only through the
 * SDK's PRINERELLOG log lines, and ad SDK start-up only through isInitialised. Ad loading is
 * awaited by idling the main looper until isLoaded or a 20-second limit. The ad screen is built by
 * hand from the intent that show() recorded, since Robolectric only records started activities.
 */
package example;

import prinerel.sdk.aasads.core.AASAd;
import prinerel.sdk.aasads.core.AASError;
import prinerel.sdk.aasads.core.AASFullScreenAd;
import prinerel.sdk.aasads.core.AASFullscreenActivity;
import prinerel.sdk.aasads.sdk.AASSdk;
import prinerel.sdk.base.PrineRel;
import prinerel.sdk.base.PrineRelConfiguration;
import prinerel.sdk.base.PrineRelEventManager;
import prinerel.sdk.base.PrineRelHttpTrackingInterceptor;
import prinerel.sdk.model.PrineRelEventData;

import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's part, with Robolectric as the host: starts PrineRel against the server given as
 * -Dserver=URL, tracks an event, makes one OkHttp call through the tracking interceptor, and prints
 * the batch that was sent and the server's answer. Then it initialises the ad SDK against the same
 * server, loads an interstitial, shows it, taps Close, and prints what the ad's listener got.
 */
@RunWith(RobolectricTestRunner.class)
public class PixelUpExample {

    @Test
    public void run() throws Exception {
        // Without -Dserver the run targets a local server on port 8080. The same base URL is used
        // for both the events server and the ad server.
        String server = System.getProperty("server", "http://127.0.0.1:8080");
        PrineRel.getInstance().init(new PrineRelConfiguration.Builder()
                .setContext(RuntimeEnvironment.getApplication())
                .setAppId("pixelup-example")
                .setEventsServerUrl(server)
                .setEventsActive(true)
                .Build());

        PrineRelEventData levelUp = new PrineRelEventData();
        levelUp.EventName = "level_up";
        levelUp.EventType = PrineRelEventData.EventTypeValues.User;
        levelUp.Value = 3;
        PrineRelEventManager.getInstance().trackEvent(levelUp);

        // Every call through this client passes the tracking interceptor. Whatever status code
        // comes back is printed, but a connection failure throws and ends the run.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new PrineRelHttpTrackingInterceptor()).build();
        try (Response response = client.newCall(new Request.Builder().url(server + "/").build()).execute()) {
            System.out.println("OkHttp call to " + server + "/ answered " + response.code());
        }

        // Polls every 100 ms for up to 20 s until the SDK logs either outcome of sending events.
        // On timeout the run goes on and prints whatever was logged.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            String log = sdkLog();
            if (log.contains("sendEvents onResponse") || log.contains("sendEvents request onError"))
                break;
        }
        System.out.println(sdkLog());

        Application app = RuntimeEnvironment.getApplication();
        AASSdk.getInstance().initialize(new AASSdk.AASSettings.Builder()
                .setContext(app)
                .setAppId("pixelup-example")
                .setAdServerUrl(server)
                .Build(), null);
        // There is no time limit here: if initialisation never completes, the run waits forever.
        // With a null listener, this flag is the only signal.
        while (!AASSdk.getInstance().isInitialised())
            Thread.sleep(20);

        AASFullScreenAd interstitial = new AASFullScreenAd(app, "interstitial_image", false);
        interstitial.setAdListener(new AASAd.FullScreenAdListener() {
            public void onReady() { System.out.println("ad listener: onReady, ad " + interstitial.getAdId() + " \"" + interstitial.getTitle() + "\""); }
            public void onFailToLoad(AASError error) { System.out.println("ad listener: onFailToLoad " + error.getMessage()); }
            public void onShow() { System.out.println("ad listener: onShow"); }
            public void onClick() { System.out.println("ad listener: onClick"); }
            public void onDismiss() { System.out.println("ad listener: onDismiss"); }
        });
        interstitial.load();
        // Idling the main looper runs work queued for the main thread, so the load can finish
        // while this thread waits. After 20 s, show() is called even if nothing loaded.
        for (long end = System.currentTimeMillis() + 20_000; !interstitial.isLoaded() && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();

        interstitial.show();
        // The host's part: Android would start the activity that the show asked for.
        AASFullscreenActivity screen = Robolectric.buildActivity(AASFullscreenActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Assumes the content view holds one container, with the ad view at index 0 and the corner
        // TextView at index 1. The test class reads the same layout, and a different layout makes
        // these casts fail.
        ViewGroup adContainer = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("the ad's screen shows " + adContainer.getChildAt(0).getClass().getSimpleName()
                + " with \"" + ((android.widget.TextView) adContainer.getChildAt(1)).getText() + "\" in its corner; tapping it");
        // Clicking the corner label closes the ad. isFinishing being true shows the screen asked
        // to end.
        adContainer.getChildAt(1).performClick();
        System.out.println("the ad's screen is finishing: " + screen.isFinishing());
    }

    /**
     * Collects only the sendEvents messages under the PRINERELLOG tag, one per line, so the
     * polling loop can search them and the final print stays short. ShadowLog keeps earlier
     * entries, so each call returns everything logged so far.
     */
    private static String sdkLog() {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PRINERELLOG"))
            if (item.msg.startsWith("sendEvents"))
                log.append(item.msg).append('\n');
        return log.toString();
    }
}
