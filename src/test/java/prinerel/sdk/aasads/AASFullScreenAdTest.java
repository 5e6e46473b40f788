/*
 * Drives the full-screen ad flow under Robolectric against a MockWebServer: initialise the SDK,
 * load an ad, show it, and operate its screen. Each listener callback is recorded as a string in
 * calls. awaitCall idles the main looper until the expected entry appears, so background loading
 * and main-thread callbacks both settle before assertions run. Each ad request body is kept as
 * parsed JSON so tests can check what was sent. The AASSdk singleton is reset by reflection before
 * every test so initialisation state does not carry over.
 */
package prinerel.sdk.aasads;

import prinerel.sdk.aasads.core.AASAd;
import prinerel.sdk.aasads.core.AASError;
import prinerel.sdk.aasads.core.AASFullScreenAd;
import prinerel.sdk.aasads.core.AASFullscreenActivity;
import prinerel.sdk.aasads.core.AASRemoteLoader;
import prinerel.sdk.aasads.core.AASWebViewCache;
import prinerel.sdk.aasads.model.AASAdLoadResult;
import prinerel.sdk.aasads.sdk.AASSdk;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AASFullScreenAdTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists are used because callbacks and the server dispatcher add entries from
     * other threads while the test thread reads them.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final List<JSONObject> adRequests = new CopyOnWriteArrayList<>();
    private MockWebServer adServer;

    /** Answers each ad request with the stand-in's ad for its space, or no fill; "broken" gets a 500. */
    @Before
    public void startAdServer() throws Exception {
        // The ad answers come from stubs/ads.properties, relative to the working directory. They
        // are keyed by ad space, and each value is the JSON body to return.
        Properties ads = new Properties();
        try (FileReader data = new FileReader("stubs/ads.properties")) {
            ads.load(data);
        }
        adServer = new MockWebServer();
        adServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    // The request body must be JSON carrying adSpace. Anything else, or a missing
                    // adSpace, lands in the catch and gets a 400.
                    JSONObject adRequest = new JSONObject(request.getBody().readUtf8());
                    adRequests.add(adRequest);
                    if (adRequest.getString("adSpace").equals("broken"))
                        return new MockResponse().setResponseCode(500);
                    // An unknown space gets the empty object {}, which the no-fill test expects to
                    // be reported as NO_FILL.
                    return new MockResponse().setBody(ads.getProperty(adRequest.getString("adSpace"), "{}"));
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(400);
                }
            }
        });
        adServer.start();
        // Clears the private static field named instance so that getInstance builds a fresh,
        // uninitialised SDK. Renaming that field breaks every test here.
        Field instance = AASSdk.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private AASSdk.AASSettings.Builder settings() {
        return new AASSdk.AASSettings.Builder().setContext(app).setAppId("app-1").setCountry("DE")
                .setAdServerUrl(adServer.url("").toString().replaceAll("/$", ""));
    }

    private final AASSdk.AASSdkListener initListener = new AASSdk.AASSdkListener() {
        @Override
        public void onInitialized() {
            calls.add("onInitialized");
        }

        @Override
        public void onFail() {
            calls.add("onFail");
        }
    };

    private final AASAd.FullScreenAdListener adListener = new AASAd.FullScreenAdListener() {
        public void onReady() { calls.add("onReady"); }
        public void onFailToLoad(AASError error) { calls.add("onFailToLoad " + error.getErrorCode()); }
        public void onShow() { calls.add("onShow"); }
        public void onClick() { calls.add("onClick"); }
        public void onDismiss() { calls.add("onDismiss"); }
        public void onComplete() { calls.add("onComplete"); }
        public void onFailToShow() { calls.add("onFailToShow"); }
    };

    private void awaitCall(String call) throws Exception {
        // Polls every 20 ms for up to 10 s, idling the main looper each round so posted
        // main-thread work runs. On timeout it fails and lists every call seen, which shows what
        // happened instead.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (calls.contains(call))
                return;
        }
        fail("no " + call + "; got " + calls);
    }

    private void initialize() throws Exception {
        AASSdk.getInstance().initialize(settings().Build(), initListener);
        awaitCall("onInitialized");
        // Clearing the list means later assertions see only the callbacks caused by the test's own
        // steps.
        calls.clear();
    }

    private AASFullScreenAd load(String adSpace, boolean rewarded) throws Exception {
        AASFullScreenAd ad = new AASFullScreenAd(app, adSpace, rewarded);
        ad.setAdListener(adListener);
        ad.load();
        awaitCall("onReady");
        return ad;
    }

    private ActivityController<AASFullscreenActivity> show(AASFullScreenAd ad) {
        ad.show();
        // In Robolectric, show() only records the start intent. The activity is then built from
        // that intent, and setup takes it through creation to a resumed, visible state.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AASFullscreenActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(AASFullscreenActivity.class, started).setup();
    }

    private static TextView corner(ActivityController<AASFullscreenActivity> screen) {
        ViewGroup container = (ViewGroup) screen.get().findViewById(android.R.id.content);
        // Both helpers assume the content view's first child is the ad container, with the web
        // view at index 0 and the corner TextView at index 1.
        return (TextView) ((ViewGroup) container.getChildAt(0)).getChildAt(1);
    }

    private static WebView webView(ActivityController<AASFullscreenActivity> screen) {
        ViewGroup container = (ViewGroup) screen.get().findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void initializeReportsAndASecondCallUpdatesTheSettings() throws Exception {
        ShadowLog.clear();
        // Settings holding only a context leave the SDK uninitialised, and the first AASLOG line
        // starts with the parameter-check message.
        AASSdk.getInstance().initialize(new AASSdk.AASSettings.Builder().setContext(app).Build(), initListener);
        assertFalse(AASSdk.getInstance().isInitialised());
        assertTrue(ShadowLog.getLogsForTag("AASLOG").get(0).msg.startsWith("Check initialization parameters"));

        // Without an ad server URL the listener receives onFail and the SDK stays uninitialised.
        AASSdk.getInstance().initialize(settings().setAdServerUrl(null).Build(), initListener);
        awaitCall("onFail");
        assertFalse(AASSdk.getInstance().isInitialised());

        initialize();
        assertTrue(AASSdk.getInstance().isInitialised());
        // Once initialised, a further initialize replaces the settings (DE becomes FR) without
        // calling the listener again, so calls stays empty.
        AASSdk.getInstance().initialize(settings().setCountry("FR").Build(), initListener);
        assertEquals("FR", AASSdk.getInstance().getSettings().getCountry());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void twoQuickInitializeCallsMakeOneConfiguration() throws Exception {
        CountDownLatch executorBusy = new CountDownLatch(1);
        // A task waiting on the latch occupies the loader's executor. Any work the two initialize
        // calls hand to that executor queues behind it until countDown.
        AASRemoteLoader.getInstance().getExecutor().execute(() -> {
            try {
                executorBusy.await();
            } catch (InterruptedException ignored) {
            }
        });
        AASSdk.getInstance().initialize(settings().Build(), initListener);
        AASSdk.getInstance().initialize(settings().setCountry("FR").Build(), initListener);
        executorBusy.countDown();
        awaitCall("onInitialized");
        // The pause gives a second onInitialized time to arrive. The list must still hold exactly
        // one entry, and the later call's country FR must be the one kept.
        Thread.sleep(200);
        assertEquals(Arrays.asList("onInitialized"), calls);
        assertEquals("FR", AASSdk.getInstance().getSettings().getCountry());
    }

    @Test
    public void loadAskTheAdServerAndReportsReady() throws Exception {
        initialize();
        AASFullScreenAd ad = new AASFullScreenAd(app, "interstitial_image", false);
        Hashtable<String, Object> customData = new Hashtable<>();
        // The custom data must reach the server as a JSON object under customData, with 7 kept as
        // an integer.
        customData.put("level", 7);
        ad.setCustomData(customData);
        ad.setAdListener(adListener);
        ad.load();
        awaitCall("onReady");

        assertTrue(ad.isLoaded());
        // ad-101, PixelUp Pro and sticky rate 3 come from the interstitial_image entry. The
        // request must say interstitial for this non-rewarded ad and carry the app id and country
        // from the settings.
        assertEquals("ad-101", ad.getAdId());
        assertEquals("PixelUp Pro", ad.getTitle());
        assertEquals(3, ad.getStickyRate());
        JSONObject request = adRequests.get(0);
        assertEquals("interstitial", request.getString("adType"));
        assertEquals("app-1", request.getString("appId"));
        assertEquals("DE", request.getString("country"));
        assertEquals(7, request.getJSONObject("customData").getInt("level"));
    }

    @Test
    public void loadFailsOnNoFillServerErrorOrBeforeInitialize() throws Exception {
        AASFullScreenAd early = new AASFullScreenAd(app, "interstitial_image", false);
        early.setAdListener(adListener);
        // Loading before initialize fails with INVALID_REQUEST and sends no request. The final
        // count of 2 requests confirms this.
        early.load();
        awaitCall("onFailToLoad " + AASError.INVALID_REQUEST);

        initialize();
        AASFullScreenAd unknown = new AASFullScreenAd(app, "no_such_space", false);
        unknown.setAdListener(adListener);
        unknown.load();
        awaitCall("onFailToLoad " + AASError.NO_FILL);
        AASFullScreenAd broken = new AASFullScreenAd(app, "broken", true);
        broken.setAdListener(adListener);
        broken.load();
        // A 500 answer is reported as NETWORK_ERROR and an empty answer as NO_FILL. Neither ad
        // counts as loaded afterwards.
        awaitCall("onFailToLoad " + AASError.NETWORK_ERROR);
        assertFalse(unknown.isLoaded() || broken.isLoaded());
        assertEquals(2, adRequests.size());
    }

    @Test
    public void interstitialShowsItsWebViewAndCloseDismissesOnce() throws Exception {
        initialize();
        AASFullScreenAd ad = load("interstitial_image", false);
        ActivityController<AASFullscreenActivity> screen = show(ad);

        assertTrue(webView(screen) instanceof WebView);
        assertEquals(Arrays.asList("onReady", "onShow"), calls);
        assertEquals("Close", corner(screen).getText().toString());
        // One tap on Close must finish the screen. After destruction, onDismiss appears exactly
        // once, and the shown ad no longer counts as loaded.
        corner(screen).performClick();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        assertEquals(Arrays.asList("onReady", "onShow", "onDismiss"), calls);
        assertFalse(ad.isLoaded());
    }

    @Test
    public void rewardedCountsDownThenCompletesAndBackWaitsForClose() throws Exception {
        initialize();
        ActivityController<AASFullscreenActivity> screen = show(load("rewarded_image", true));

        // The rewarded countdown starts at 5 and drops by one per second of looper time. Back
        // presses are ignored at every step.
        for (int second = 5; second > 0; second--) {
            assertEquals(String.valueOf(second), corner(screen).getText().toString());
            screen.get().onBackPressed();
            assertFalse(screen.get().isFinishing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // After five seconds onComplete fires and the corner reads Skip, but back still does
        // nothing. Tapping it turns it into Close, and only then does back finish the screen.
        assertTrue(calls.contains("onComplete"));
        assertEquals("Skip", corner(screen).getText().toString());
        screen.get().onBackPressed();
        assertFalse(screen.get().isFinishing());

        corner(screen).performClick();
        assertEquals("Close", corner(screen).getText().toString());
        screen.get().onBackPressed();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        assertEquals(Arrays.asList("onReady", "onShow", "onComplete", "onDismiss"), calls);
    }

    @Test
    public void showWithNothingCachedFailsToShowAndFinishes() throws Exception {
        initialize();
        AASFullScreenAd notLoaded = new AASFullScreenAd(app, "interstitial_image", false);
        notLoaded.setAdListener(adListener);
        notLoaded.show();
        // Showing an ad that was never loaded reports onFailToShow at once and starts no activity.
        assertEquals(Arrays.asList("onFailToShow"), calls);
        assertNull(shadowOf(app).getNextStartedActivity());

        AASFullScreenAd ad = load("interstitial_image", false);
        ad.show();
        Intent started = shadowOf(app).getNextStartedActivity();
        // Reads the AASAdLoadResult from the intent, taking its first extra key as the one holding
        // it. Removing its callback identifier from AASWebViewCache leaves the screen nothing to
        // show, so it must finish immediately and report onFailToShow.
        AASAdLoadResult result = started.getParcelableExtra(started.getExtras().keySet().iterator().next());
        AASWebViewCache.getInstance().remove(result.getCallBackIdentifier());
        ActivityController<AASFullscreenActivity> screen = Robolectric.buildActivity(AASFullscreenActivity.class, started).setup();

        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        assertEquals(Arrays.asList("onFailToShow", "onReady", "onFailToShow"), calls);
    }

    @Test
    public void countdownStopsWhenTheScreenGoesBeforeClose() throws Exception {
        initialize();
        ActivityController<AASFullscreenActivity> screen = show(load("rewarded_image", true));
        TextView corner = corner(screen);
        // One second takes the countdown from 5 to 4. After finish and destroy, ten more seconds
        // must leave it at 4 with no onComplete, so the timer stops with the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("4", corner.getText().toString());

        screen.get().finish();
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("4", corner.getText().toString());
        assertEquals(Arrays.asList("onReady", "onShow", "onDismiss"), calls);
    }

    @Test
    public void linkInTheAdsPageClicksAndThePageCanClose() throws Exception {
        initialize();
        ActivityController<AASFullscreenActivity> screen = show(load("interstitial_html", false));
        WebView page = webView(screen);

        // Returning true means the WebView does not load the link itself. Instead, the click is
        // reported and an ACTION_VIEW intent for the same URL is started.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.com/puzzle-week"));
        assertTrue(calls.contains("onClick"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/puzzle-week", opened.getDataString());

        // Calls the page's close() through the JavaScript interface registered as AASBridge, the
        // way page script would. Reflection is used because the bridge is only known as an Object
        // here. Idling then lets the dismissal run on the main thread.
        Object bridge = shadowOf(page).getJavascriptInterface("AASBridge");
        java.lang.reflect.Method close = bridge.getClass().getMethod("close");
        close.setAccessible(true);
        close.invoke(bridge);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.contains("onDismiss"));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void imageAdBecomesTheTemplateAndSurvivesAParcel() throws Exception {
        Properties ads = new Properties();
        try (FileReader data = new FileReader("stubs/ads.properties")) {
            ads.load(data);
        }
        // Builds results straight from the JSON, without the SDK. The image ad is turned into HTML
        // from the interstitial template, so mediaType is html_converted. The title and link
        // appear in the markup, the colour's # is encoded as %23, and no [@ marker remains.
        AASAdLoadResult interstitial = new AASAdLoadResult(new JSONObject(ads.getProperty("interstitial_image")), app, "");
        assertEquals("interstitial", interstitial.getTemplateName());
        assertEquals("html_converted", interstitial.getMediaType());
        String html = interstitial.getHTMLData();
        assertTrue(html.contains("<h1>PixelUp Pro</h1>"));
        assertTrue(html.contains("href=\"https://example.com/pixelup-pro\""));
        assertTrue(html.contains("fill='%231E88E5'"));
        assertFalse(html.contains("[@"));
        assertEquals("https://resources.prinerel.com/privacy-policy/", interstitial.getPrivacyURL());
        // A rewarded ad whose media is already HTML reports no end card, even though an end card
        // image URL is given.
        assertFalse(new AASAdLoadResult(new JSONObject("{\"type\":\"rewarded\",\"rvEndCardImageURL\":\"https://example.com/end.png\","
                + "\"media\":{\"type\":\"html\",\"htmlData\":\"<p>ad</p>\"}}"), app, "").showEndCard());

        AASAdLoadResult rewarded = new AASAdLoadResult(new JSONObject(ads.getProperty("rewarded_image")), app, "");
        rewarded.setCallBackIdentifier(42);
        // Two results are written back to back into one parcel and must read back in order. So
        // writeToParcel and CREATOR must each consume exactly their own bytes, while keeping
        // fields such as callback identifier 42 and the converted HTML.
        Parcel parcel = Parcel.obtain();
        rewarded.writeToParcel(parcel, 0);
        interstitial.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AASAdLoadResult copy = (AASAdLoadResult) AASAdLoadResult.CREATOR.createFromParcel(parcel);
        AASAdLoadResult interstitialCopy = (AASAdLoadResult) AASAdLoadResult.CREATOR.createFromParcel(parcel);
        assertEquals("ad-101", interstitialCopy.getAdID());
        assertEquals(3, interstitialCopy.getStickyRate());
        assertEquals("rewarded", copy.getAdType());
        assertEquals(5, copy.getSkippableAt());
        assertEquals(Long.valueOf(42), copy.getCallBackIdentifier());
        assertEquals("rewarded_image", copy.getTemplateName());
        assertTrue(copy.showEndCard());
        assertEquals(rewarded.getHTMLData(), copy.getHTMLData());
    }
}
