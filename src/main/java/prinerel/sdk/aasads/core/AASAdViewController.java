/*
 * Drives one full-screen ad from request to teardown. loadAd checks the ad and the SDK, then on
 * the shared background executor posts the ad's parameters and the SDK settings as JSON to the ad
 * server's /ad path and parses the answer. On a fill it moves to the main thread, caches a web
 * view under a fresh callback identifier, registers itself as observer and calls onReady.
 * showInterstitial starts AASFullscreenActivity with the load result, onAction relays the screen's
 * notifications to the listener, and cleanUp undoes what loading set up.
 */
package prinerel.sdk.aasads.core;

import prinerel.sdk.aasads.model.AASAdLoadResult;
import prinerel.sdk.aasads.sdk.AASSdk;
import prinerel.sdk.base.request.PrineRelGenericRequest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * Loads a full-screen ad from the ad server, keeps its web view ready, starts its screen, and hands
 * what the screen notifies to the ad's listener.
 */
public class AASAdViewController implements AASFullScreenAdObservable.Observer {
    /**
     * Seeded with the clock and shared by all controllers, so each load in the process gets its
     * own identifier; a seed of 1000 gives 1001 to the first ready ad, then 1002.
     */
    private static final AtomicLong nextCallBackIdentifier = new AtomicLong(System.currentTimeMillis());
    private final Context mContext;
    private final AASFullScreenAd mAd;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until a load is ready on the main thread, and again after cleanUp; the getters below
     * then fall back to "" or 0.
     */
    private AASAdLoadResult mAdLoadResult;

    public AASAdViewController(Context context, AASFullScreenAd ad) {
        mContext = context;
        mAd = ad;
    }

    public void loadAd() {
        // Checked before any network work, yet the failure still reaches the listener on the main
        // thread through onFailToLoad.
        if (!mAd.isParametersValid() || !AASSdk.getInstance().isInitialised()) {
            onFailToLoad(new AASError(AASError.INVALID_REQUEST, "Ad parameters are invalid or AASSdk is not initialised"));
            return;
        }
        // Read once on the calling thread, so the request uses the settings as they were when
        // loadAd was called.
        final AASSdk.AASSettings settings = AASSdk.getInstance().getSettings();
        AASRemoteLoader.getInstance().getExecutor().execute(() -> {
            AASAdLoadResult result;
            try {
                // JSONObject.put drops a key whose value is null, so an unset setting or absent
                // custom data leaves that field out of the request.
                JSONObject request = new JSONObject()
                        .put("adSpace", mAd.getAdSpace())
                        .put("adType", mAd.getAdType())
                        .put("adSize", mAd.getAdSize())
                        .put("appId", settings.getAppId())
                        .put("idfa", settings.getIdfa())
                        .put("consent", settings.getConsent())
                        .put("subjectToGDPR", settings.getSubjectToGDPR())
                        .put("subjectToCCPA", settings.getSubjectToCCPA())
                        .put("country", settings.getCountry())
                        .put("state", settings.getState())
                        .put("externalUserId", settings.getExternalUserId())
                        .put("customData", mAd.getCustomData() != null ? new JSONObject(mAd.getCustomData()) : null);
                JSONObject answer = PrineRelGenericRequest.postJson(settings.getAdServerUrl() + "/ad", request.toString());
                result = new AASAdLoadResult(answer, mContext, mAd.getAdSize());
            } catch (Exception e) {
                // Any exception while building, posting or parsing, a malformed answer included,
                // is reported as NETWORK_ERROR with the exception's message.
                onFailToLoad(new AASError(AASError.NETWORK_ERROR, "Ad request failed: " + e.getMessage()));
                return;
            }
            if (!result.isAdAvailable()) {
                onFailToLoad(new AASError(AASError.NO_FILL, "No fill for " + mAd.getAdSpace()));
                return;
            }
            result.setCallBackIdentifier(nextCallBackIdentifier.incrementAndGet());
            // The web view is built on the main thread, as WebView requires; mAdLoadResult is set
            // before onReady, so isLoaded is already true inside that callback.
            mMainHandler.post(() -> {
                AASWebViewCache.getInstance().put(result.getCallBackIdentifier(), new AASWebViewController(mContext, result.getHTMLData()));
                AASFullScreenAdObservable.getInstance().register(result.getCallBackIdentifier(), this);
                mAdLoadResult = result;
                if (mAd.getAdListener() != null)
                    mAd.getAdListener().onReady();
            });
        });
    }

    private void onFailToLoad(AASError error) {
        // Logged on whichever thread failed; only the listener call is moved to the main thread.
        Log.w("AASLOG", error.getMessage());
        mMainHandler.post(() -> {
            if (mAd.getAdListener() != null)
                mAd.getAdListener().onFailToLoad(error);
        });
    }

    public boolean isLoaded() {
        // The cached web view is required too, so once a dismiss removes it the same result no
        // longer counts as loaded and the ad cannot be shown a second time.
        return mAdLoadResult != null && AASWebViewCache.getInstance().getFromCache(mAdLoadResult.getCallBackIdentifier()) != null;
    }

    public String getAdId() {
        return mAdLoadResult != null ? mAdLoadResult.getAdID() : "";
    }

    public String getTitle() {
        return mAdLoadResult != null ? mAdLoadResult.getTitle() : "";
    }

    public int getStickyRate() {
        return mAdLoadResult != null ? mAdLoadResult.getStickyRate() : 0;
    }

    public void showInterstitial() {
        if (!isLoaded()) {
            Log.w("AASLOG", "Show called before the ad was loaded ..!");
            if (mAd.getAdListener() != null)
                mAd.getAdListener().onFailToShow();
            return;
        }
        Intent intent = new Intent(mContext, AASFullscreenActivity.class);
        // The load result travels as a Parcelable extra, and the screen reads it back under the
        // same key.
        intent.putExtra(AASFullscreenActivity.EXTRA_AD_LOAD_RESULT, mAdLoadResult);
        // A context that is not an Activity, such as the application's, can only start an activity
        // in a new task.
        if (!(mContext instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Dismiss or fail-to-show, the screen's last word, ends this ad's observation.
     */
    @Override
    public void onAction(String action, Object extra) {
        AASAd.FullScreenAdListener listener = mAd.getAdListener();
        if ("ACTION_AD_DISMISS".equals(action) || "ACTION_AD_FAIL_TO_SHOW".equals(action)) {
            // Runs whether or not a listener is set; the cache entry is only dropped here, and its
            // web view is not destroyed.
            AASFullScreenAdObservable.getInstance().unregister(mAdLoadResult.getCallBackIdentifier());
            AASWebViewCache.getInstance().remove(mAdLoadResult.getCallBackIdentifier());
        }
        if (listener == null)
            return;
        // An action not named below gets no callback.
        switch (action) {
            case "ACTION_AD_SHOW":
                listener.onShow();
                break;
            case "ACTION_AD_CLICK":
                listener.onClick();
                break;
            case "ACTION_AD_COMPLETE":
                listener.onComplete();
                break;
            case "ACTION_AD_FAIL_TO_SHOW":
                listener.onFailToShow();
                break;
            case "ACTION_AD_DISMISS":
                listener.onDismiss();
                break;
        }
    }

    public void cleanUp() {
        if (mAdLoadResult == null)
            return;
        Long id = mAdLoadResult.getCallBackIdentifier();
        // Fetched before removal so the web view can still be destroyed; a second call stops at
        // the null check above.
        AASWebViewController webViewController = AASWebViewCache.getInstance().getFromCache(id);
        AASWebViewCache.getInstance().remove(id);
        AASFullScreenAdObservable.getInstance().unregister(id);
        if (webViewController != null)
            webViewController.destroy();
        mAdLoadResult = null;
    }
}
