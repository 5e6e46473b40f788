/*
 * Adapts AASInterstitial and AASRewarded to PrineRelFullScreenInterface. Both loads wait for the
 * "ADSERVER" init adapter through a listener that reruns the load. They then create the ad from
 * AdSpaceId, forward its callbacks and store the ready ad in mAd1. Showing, destroying and the
 * info getters treat mAd1 as AASFullScreenAd, so interstitial and video share them.
 */
package prinerel.sdk.networkadapter;

import prinerel.sdk.aasads.core.AASAd;
import prinerel.sdk.aasads.core.AASError;
import prinerel.sdk.aasads.core.AASFullScreenAd;
import prinerel.sdk.aasads.sdk.AASInterstitial;
import prinerel.sdk.aasads.sdk.AASRewarded;
import prinerel.sdk.base.PrineRel;
import prinerel.sdk.base.PrineRelAdNetworkManager;
import prinerel.sdk.interfaces.PrineRelFullScreenInterface;
import prinerel.sdk.listener.PrineRelInitializationListener;

import java.util.Locale;

public class PrineRelAdserverFullScreenAdapter extends PrineRelFullScreenInterface {

    @Override
    public void loadInterstitial() {
        // These loads return nothing, so the deferred path just reruns the load and reports no
        // separate request.
        if (!PrineRelAdNetworkManager.getInstance().getInitAdapter("ADSERVER").isInitAdNetworkCompletedSuccessfully) {
            PrineRelAdNetworkManager.getInstance().getInitAdapter("ADSERVER").setInitListener(new PrineRelInitializationListener() {

                @Override
                public void onInitialized() {
                    loadInterstitial();
                }

                @Override
                public void onError(String error) {
                    onAmrFail(mBannerResponseItem, "onError: " + error);
                }
            });
            return;
        }
        final AASInterstitial fullScreenAd = new AASInterstitial(PrineRel.getInstance().getContext(), mBannerResponseItem.AdSpaceId);
        fullScreenAd.setAdListener(new AASAd.FullScreenAdListener() {
            @Override
            public void onReady() {
                // mAd1 is set only when the ad is ready; until then showInterstitial reports a
                // failure to show.
                mAd1 = fullScreenAd;
                onAmrReady();
            }

            @Override
            public void onFailToLoad(AASError error) {
                onAmrFail(mBannerResponseItem, error.errorCode,"onFail");
            }

            @Override
            public void onDismiss() {
                onAmrDismiss();
            }

            @Override
            public void onShow() {
                onAdNetworkImpression();
            }

            @Override
            public void onClick() {
                onAmrClick();
            }
        });
        fullScreenAd.setCustomData(mBannerResponseItem.NetworkData);
        fullScreenAd.load();
    }

    @Override
    public void loadVideo() {
        if (!PrineRelAdNetworkManager.getInstance().getInitAdapter("ADSERVER").isInitAdNetworkCompletedSuccessfully) {
            PrineRelAdNetworkManager.getInstance().getInitAdapter("ADSERVER").setInitListener(new PrineRelInitializationListener() {

                @Override
                public void onInitialized() {
                    loadVideo();
                }

                @Override
                public void onError(String error) {
                    onAmrFail(mBannerResponseItem, "onError: " + error);
                }
            });
            return;
        }
        final AASRewarded fullScreenAd = new AASRewarded(PrineRel.getInstance().getContext(), mBannerResponseItem.AdSpaceId);
        fullScreenAd.setAdListener(new AASAd.FullScreenAdListener() {
            @Override
            public void onReady() {
                mAd1 = fullScreenAd;
                onAmrReady();
            }

            @Override
            public void onFailToLoad(AASError error) {
                onAmrFail(mBannerResponseItem, error.errorCode,"onFail");
            }

            @Override
            public void onDismiss() {
                onAmrDismiss();
            }

            @Override
            public void onShow() {
                onAdNetworkImpression();
            }

            @Override
            public void onClick() {
                onAmrClick();
            }

            // Only the rewarded listener receives onComplete, which is forwarded as onAmrComplete.
            @Override
            public void onComplete() {
                onAmrComplete();
            }
        });
        fullScreenAd.setCustomData(mBannerResponseItem.NetworkData);
        fullScreenAd.load();
    }

    @Override
    public void showInterstitial() {
        // With no ready ad, failure is reported under the "showInterstitial" tag, and this also
        // happens when called from showVideo.
        if (mAd1 != null) {
            ((AASFullScreenAd) mAd1).show();
        } else {
            onAmrFailToShow(mBannerResponseItem, "showInterstitial");
        }
    }

    @Override
    protected void showVideo() {
        // Both ad kinds are shown through the common AASFullScreenAd type, so one method serves
        // video as well.
        showInterstitial();
    }

    @Override
    public void destroyInterstitial() {
        if (mAd1 != null) {
            ((AASFullScreenAd) mAd1).destroy();
        }
    }
    @Override
    public void destroyVideo() {
        if (mAd1 != null) {
            ((AASFullScreenAd) mAd1).destroy();
        }
    }
    @Override
    public String getAdInfo() {
        try {
            if (mAd1 != null) {
                // Unlike the banner adapter, getAdInfo returns only the bare ad id and not a JSON
                // object. Any exception is logged and yields an empty string.
                return mAd1 instanceof AASFullScreenAd ? ((AASFullScreenAd) mAd1).getAdId() : "";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }
    @Override
    public String getAdData() {
        try {
            if (mAd1 != null) {
                // Uses the same JSON form as the banner getAdData, with the sticky rate formatted
                // under Locale.ENGLISH.
                return mAd1 instanceof AASFullScreenAd ? String.format(Locale.ENGLISH, "{\"stickyRate\":%d, \"adID\":\"%s\", \"Title\":\"%s\"}",((AASFullScreenAd) mAd1).getStickyRate(),((AASFullScreenAd) mAd1).getAdId(),((AASFullScreenAd) mAd1).getTitle()) : "";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }
}
