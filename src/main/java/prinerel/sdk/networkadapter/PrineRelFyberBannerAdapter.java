/*
 * Requests a Fyber banner through an ad spot paired with a view unit controller. On success, it
 * binds the ad into a new LinearLayout stored as mAd, which getBannerAdView returns. The
 * controller and spot are kept in fields so that destroyBanner can release both. An event listener
 * is attached only after a successful request and forwards impressions, clicks and display errors
 * to the base class hooks.
 */
package prinerel.sdk.networkadapter;

import prinerel.sdk.base.PrineRel;
import prinerel.sdk.interfaces.PrineRelBannerInterface;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;
import com.fyber.inneractive.sdk.external.InneractiveUserConfig;

import java.lang.ref.WeakReference;

public class PrineRelFyberBannerAdapter extends PrineRelBannerInterface {

    private InneractiveAdViewUnitController controller;
    private InneractiveAdSpot adSpot;

    @Override
    protected boolean loadBanner(WeakReference<Activity> activityWeakReference) {
        // Each load creates a fresh controller and spot, replacing whatever the fields held from
        // an earlier load.
        controller = new InneractiveAdViewUnitController();
        adSpot = InneractiveAdSpotManager.get().createSpot();
        adSpot.addUnitController(controller);
        adSpot.setRequestListener(new InneractiveAdSpot.RequestListener() {
            @Override
            public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot inneractiveAdSpot) {
                // Display events are wired only once an ad has been returned, so before that point
                // only the request listener can report.
                controller.setEventsListener(new InneractiveAdViewEventsListener() {
                    @Override
                    public void onAdImpression(InneractiveAdSpot inneractiveAdSpot) {
                        onAdNetworkImpression();
                    }

                    @Override
                    public void onAdClicked(InneractiveAdSpot inneractiveAdSpot) {
                        onAmrClick();
                    }

                    @Override
                    public void onAdWillOpenExternalApp(InneractiveAdSpot inneractiveAdSpot) {

                    }

                    @Override
                    public void onAdWillCloseInternalBrowser(InneractiveAdSpot inneractiveAdSpot) {

                    }

                    @Override
                    public void onAdEnteredErrorState(InneractiveAdSpot inneractiveAdSpot, InneractiveUnitController.AdDisplayError adDisplayError) {
                        // A display error is reported through onAmrFail with its message, or with
                        // an empty suffix when no error object is given.
                        onAmrFail(mBannerResponseItem, "onAdEnteredErrorState: " + (adDisplayError == null ? "" : adDisplayError.getMessage()));
                    }

                    @Override
                    public void onAdResized(InneractiveAdSpot inneractiveAdSpot) {

                    }

                    @Override
                    public void onAdExpanded(InneractiveAdSpot ad) {

                    }

                    @Override
                    public void onAdCollapsed(InneractiveAdSpot ad) {

                    }
                });

                // The layout is built from the context held by PrineRel rather than from the
                // activity passed to loadBanner, and bindView renders the ad into it.
                LinearLayout layout = new LinearLayout(PrineRel.getInstance().getContext());
                controller.bindView(layout);
                mAd = layout;
                onAmrReady();
            }

            @Override
            public void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode inneractiveErrorCode) {
                // The failure text includes the error code's string form, or an empty suffix when
                // the code is null.
                onAmrFail(mBannerResponseItem, "onInneractiveFailedAdRequest: " + (inneractiveErrorCode == null ? "" : inneractiveErrorCode.toString()));
            }
        });
        InneractiveAdRequest fyberRequest = new InneractiveAdRequest(mBannerResponseItem.AdSpaceId);
        adSpot.requestAd(fyberRequest);
        // Returning true only means the request was issued; the outcome arrives later through the
        // listener.
        return true;
    }

    @Override
    protected void destroyBanner() {
        // The null checks let destroyBanner run safely even if loadBanner never ran.
        if (controller != null) {
            controller.destroy();
        }
        if (adSpot != null) {
            adSpot.destroy();
        }
    }

    @Override
    protected View getBannerAdView(WeakReference<Activity> activityWeakReference) {
        // mAd stays null until onInneractiveSuccessfulAdRequest sets it to the bound layout.
        return (View) mAd;
    }

    private InneractiveUserConfig getUserConfig() {
        InneractiveUserConfig userConfig = new InneractiveUserConfig();
        // Age is set only when PrineRel reports a positive value, so zero or a negative age leaves
        // the config without one.
        if (PrineRel.getInstance().getAge() > 0)
            userConfig.setAge(PrineRel.getInstance().getAge());
        return userConfig;
    }

}
