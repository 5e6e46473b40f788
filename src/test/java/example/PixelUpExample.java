package example;

import prinerel.sdk.base.PrineRel;
import prinerel.sdk.base.PrineRelConfiguration;
import prinerel.sdk.base.PrineRelEventManager;
import prinerel.sdk.base.PrineRelHttpTrackingInterceptor;
import prinerel.sdk.model.PrineRelEventData;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's part, with Robolectric as the host: starts PrineRel against the server given as
 * -Dserver=URL, tracks an event, makes one OkHttp call through the tracking interceptor, and prints
 * the batch that was sent and the server's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class PixelUpExample {

    @Test
    public void run() throws Exception {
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

        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new PrineRelHttpTrackingInterceptor()).build();
        try (Response response = client.newCall(new Request.Builder().url(server + "/").build()).execute()) {
            System.out.println("OkHttp call to " + server + "/ answered " + response.code());
        }

        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            String log = sdkLog();
            if (log.contains("sendEvents onResponse") || log.contains("sendEvents request onError"))
                break;
        }
        System.out.println(sdkLog());
    }

    private static String sdkLog() {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PRINERELLOG"))
            if (item.msg.startsWith("sendEvents"))
                log.append(item.msg).append('\n');
        return log.toString();
    }
}
