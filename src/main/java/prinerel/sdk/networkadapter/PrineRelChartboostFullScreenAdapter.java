/*
 * Loads and shows Chartboost interstitial and rewarded full-screen ads, forwarding each network
 * event to the base class's onAmr* hooks. Both load paths first check the Chartboost init adapter
 * held by PrineRelAdNetworkManager. If init has not completed, they register a listener that
 * retries the same load or reports failure, and then return. A loaded ad is kept in mAd1, which
 * the matching show method casts back, so showInterstitial expects a prior successful
 * loadInterstitial and showVideo a prior successful loadVideo.
 */
package prinerel.sdk.networkadapter;

import prinerel.sdk.base.PrineRel;
import prinerel.sdk.base.PrineRelAdNetworkManager;
import prinerel.sdk.interfaces.PrineRelFullScreenInterface;
import prinerel.sdk.listener.PrineRelInitializationListener;

import com.chartboost.sdk.Mediation;
import com.chartboost.sdk.ads.Interstitial;
import com.chartboost.sdk.ads.Rewarded;
import com.chartboost.sdk.callbacks.InterstitialCallback;
import com.chartboost.sdk.callbacks.RewardedCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.ClickError;
import com.chartboost.sdk.events.ClickEvent;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.RewardEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;

public class PrineRelChartboostFullScreenAdapter extends PrineRelFullScreenInterface {
    private boolean waitingResponseFromNetwork = false;

    @Override
    protected void loadInterstitial() {
        // While Chartboost init is incomplete, the request is deferred rather than dropped:
        // onInitialized below re-enters loadInterstitial, which then passes this check.
        if (!PrineRelAdNetworkManager.getInstance().getInitAdapter("CHARTBOOST").isInitAdNetworkCompletedSuccessfully) {
            PrineRelAdNetworkManager.getInstance().getInitAdapter("CHARTBOOST").setInitListener(new PrineRelInitializationListener() {
                @Override
                public void onInitialized() {
                    loadInterstitial();
                }

                @Override
                public void onError(String s) {
                    // An init failure is reported as a load failure for this ad item, with the
                    // init message prefixed by "onError: ".
                    onAmrFail(mBannerResponseItem, "onError: " + s);
                }
            });
            return;
        }
        // The Mediation object tags the request with the name "PRINEREL" and the SDK version from
        // PrineRel, and is passed into the Interstitial constructor below.
        Mediation mediation = new Mediation("PRINEREL", PrineRel.getInstance().getVersion(), ".a49");
        // The placement comes from mBannerResponseItem.AdSpaceId, and the callback maps Chartboost
        // events onto the base class hooks.
        Interstitial interstitial = new Interstitial(mBannerResponseItem.AdSpaceId, new InterstitialCallback() {
            @Override
            public void onAdDismiss(DismissEvent dismissEvent) {
                onAmrDismiss();
            }

            @Override
            public void onAdLoaded(CacheEvent cacheEvent, CacheError cacheError) {
                // onAdLoaded carries both outcomes. A non-null cacheError means caching failed,
                // and its numeric code and text are forwarded to onAmrFail.
                if (cacheError != null) {
                    onAmrFail(mBannerResponseItem, cacheError.getCode().getErrorCode(), cacheError.toString());
                } else {
                    // The ad is stored in mAd1 before onAmrReady, so a show triggered by readiness
                    // finds it in place.
                    mAd1 = cacheEvent.getAd();
                    onAmrReady();
                }
            }

            @Override
            public void onAdRequestedToShow(ShowEvent showEvent) {

            }

            @Override
            public void onAdShown(ShowEvent showEvent, ShowError showError) {
                // onAdShown also reports show failures. A successful show needs no call here
                // because impressions arrive separately through onImpressionRecorded.
                if (showError != null) {
                    onAmrFailToShow(mBannerResponseItem, showError.getCode().getErrorCode(), showError.toString());
                }
            }

            @Override
            public void onAdClicked(ClickEvent clickEvent, ClickError clickError) {
                onAmrClick();
            }

            @Override
            public void onImpressionRecorded(ImpressionEvent impressionEvent) {
                onAdNetworkImpression();
            }

        }, mediation);
        // cache() only starts the load; the result comes back asynchronously through onAdLoaded.
        interstitial.cache();
    }

    @Override
    protected void showInterstitial() {
        // If the cached ad is no longer available, a show failure is reported instead of calling
        // show().
        if (((Interstitial) mAd1).isCached()) {
            ((Interstitial) mAd1).show();
        } else {
            onAmrFailToShow(mBannerResponseItem, "isCached() false");
        }
    }

    @Override
    protected void destroyInterstitial() {

    }

    @Override
    protected void loadVideo() {
        // This is the same deferred-init check as loadInterstitial, but the retry re-enters
        // loadVideo.
        if (!PrineRelAdNetworkManager.getInstance().getInitAdapter("CHARTBOOST").isInitAdNetworkCompletedSuccessfully) {
            PrineRelAdNetworkManager.getInstance().getInitAdapter("CHARTBOOST").setInitListener(new PrineRelInitializationListener() {
                @Override
                public void onInitialized() {
                    loadVideo();
                }

                @Override
                public void onError(String s) {
                    onAmrFail(mBannerResponseItem, "onError: " + s);
                }
            });
            return;
        }
        Mediation mediation = new Mediation("PRINEREL", PrineRel.getInstance().getVersion(), ".a49");
        Rewarded rewarded = new Rewarded(mBannerResponseItem.AdSpaceId, new RewardedCallback() {
            @Override
            public void onRewardEarned(RewardEvent rewardEvent) {
                // Earning the reward maps to onAmrComplete, the rewarded-completion hook.
                onAmrComplete();
            }

            @Override
            public void onAdDismiss(DismissEvent dismissEvent) {
                onAmrDismiss();
            }

            @Override
            public void onAdRequestedToShow(ShowEvent showEvent) {
            }

            @Override
            public void onImpressionRecorded(ImpressionEvent impressionEvent) {
                onAdNetworkImpression();
            }


            @Override
            public void onAdShown(ShowEvent showEvent, ShowError showError) {
                if (showError != null) {
                    onAmrFailToShow(mBannerResponseItem, showError.getCode().getErrorCode(), showError.toString());
                }
            }

            @Override
            public void onAdLoaded(CacheEvent cacheEvent, CacheError cacheError) {
                if (cacheError != null) {
                    onAmrFail(mBannerResponseItem, cacheError.getCode().getErrorCode(), cacheError.toString());
                } else {
                    // As with interstitials, mAd1 holds the Rewarded ad so that showVideo can cast
                    // it back.
                    mAd1 = cacheEvent.getAd();
                    onAmrReady();
                }
            }

            @Override
            public void onAdClicked(ClickEvent clickEvent, ClickError clickError) {
                onAmrClick();
            }

        }, mediation);

        // This starts the asynchronous load; the outcome arrives in onAdLoaded above.
        rewarded.cache();
    }

    @Override
    protected void showVideo() {
        // mAd1 is cast to Rewarded here, so it must have been set by loadVideo and not by
        // loadInterstitial.
        if (((Rewarded) mAd1).isCached()) {
            ((Rewarded) mAd1).show();
        } else {
            onAmrFailToShow(mBannerResponseItem, "isCached false");
        }
    }

    @Override
    protected void destroyVideo() {
    }

    @Override
    public String getAdInfo() {
        // No extra ad information is reported for this network, so the result is an empty string.
        return "";
    }
}
