/*
 * Initializes the AASSdk for the "ADSERVER" network. initialize marks the adapter initialized at
 * once, builds settings from the app context, app id, advertising id, consent, privacy flags,
 * stored location and user id, and then starts the SDK. On success it sets
 * isInitAdNetworkCompletedSuccessfully, the flag the banner and full-screen adapters check, and
 * notifies the waiting listeners on the main thread. On failure it notifies the listeners of the
 * failure. The version getters return the SDK's reported version and fixed adapter strings.
 */
package prinerel.sdk.networkadapter;

import prinerel.sdk.aasads.sdk.AASSdk;
import prinerel.sdk.base.PrineRel;
import prinerel.sdk.base.PrineRelAnalyticsManager;
import prinerel.sdk.base.PrineRelLog;
import prinerel.sdk.base.PrineRelPreferences;
import prinerel.sdk.interfaces.PrineRelAdNetworkInitInterface;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class PrineRelAdserverInitAdapter extends PrineRelAdNetworkInitInterface {

    public PrineRelAdserverInitAdapter() {
        super(true, 0, 21, true, "fullscreen_banner", "fullscreen_video", "banner_banner", "banner_native");
    }

    @Override
    public void initialize(Activity activity, final String[] data) {
        // Called before the asynchronous SDK start. The ad adapters wait on the separate
        // isInitAdNetworkCompletedSuccessfully flag, which is set only in onInitialized.
        setAsInitialized();

        // The GDPR and CCPA booleans are passed as the strings "1" or "0", not as booleans.
        AASSdk.AASSettings prineRelSettings = new AASSdk.AASSettings.Builder().
                setContext(PrineRel.getInstance().getContext()).
                setAppId(PrineRel.getInstance().getAppId()).
                setIdfa(PrineRelPreferences.getInstance().getAdvId()).
                setConsent(PrineRel.getInstance().getConfiguration().getUserConsent()).
                setSubjectToGDPR(PrineRel.getInstance().getConfiguration().isGDPRRequired() ? "1" : "0").
                setSubjectToCCPA(PrineRel.getInstance().getConfiguration().isCCPARequired() ? "1" : "0").
                setCountry(PrineRelPreferences.getInstance().getCountry()).
                setState(PrineRelPreferences.getInstance().getState()).
                setExternalUserId(PrineRelAnalyticsManager.getInstance().getUserId()).
                Build();

        AASSdk.getInstance().initialize(
                prineRelSettings,
                new AASSdk.AASSdkListener() {
                    @Override
                    public void onInitialized() {
                        PrineRelLog.i("ADSERVER initialized");
                        // The flag is set before the listeners are notified, because a listener
                        // that reruns a load checks it again and would otherwise defer once more.
                        isInitAdNetworkCompletedSuccessfully = true;
                        // Posting to the main looper makes the listeners, and any loads they
                        // rerun, run on the main thread whatever thread the SDK calls back on.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                sendSuccessToInitListeners();
                            }
                        });
                    }

                    @Override
                    public void onFail() {
                        // The failure is sent directly on the callback thread, and the success
                        // flag stays false.
                        sendFailToInitListeners();
                    }
                });
    }

    @Override
    public String getVersion() {
        return AASSdk.getInstance().getVersion();
    }

    @Override
    public String getAdapterVersion() {
        return ".a49";
    }

    @Override
    public String getAdapterFullVersion() {
        return "1.2.2.a49";
    }
    @Override
    public String getMinSdkVersion() {
        return "3.2.0";
    }
}
