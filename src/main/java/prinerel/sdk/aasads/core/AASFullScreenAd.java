/*
 * Represents one full-screen ad, rewarded or interstitial, and hands loading, showing, the loaded
 * check and cleanup to an AASAdViewController built with a reference to this ad. The ad keeps only
 * its ad space, its rewarded flag, its custom data and its listener. It reports these through the
 * AASAd getters. getAdType reports "rewarded" or "interstitial" from the constructor flag, and
 * getAdSize is always empty.
 */
package prinerel.sdk.aasads.core;

import android.content.Context;

import java.util.Hashtable;

/**
 * Full-screen interstitial or rewarded ad.
 */
public class AASFullScreenAd implements AASAd {
    private final String mAdSpace;
    private final AASAdViewController mADViewController;
    private Hashtable<String, Object> customData;
    private FullScreenAdListener mADListener;
    /**
     * Fixed at construction; getAdType reads it to pick the type string.
     */
    private final boolean isRewarded;

    public AASFullScreenAd(Context context, String adSpace, boolean is_rewarded) {
        mAdSpace = adSpace;
        isRewarded = is_rewarded;
        // The controller is given this ad itself, so it can reach the getters and the listener set
        // later.
        mADViewController = new AASAdViewController(context, this);
    }

    @Override
    public boolean isLoaded() {
        return mADViewController.isLoaded();
    }

    @Override
    public void load() {
        mADViewController.loadAd();
    }

    public void show() {
        // Rewarded and interstitial ads both go through the same showInterstitial call.
        mADViewController.showInterstitial();
    }

    @Override
    public void destroy() {
        mADViewController.cleanUp();
    }

    @Override
    public String getAdSpace() {
        return mAdSpace;
    }

    @Override
    public String getAdType() {
        return isRewarded ? "rewarded" : "interstitial";
    }

    @Override
    public String getAdSize() {
        return "";
    }

    public String getAdId() {
        if (mADViewController != null)
            return mADViewController.getAdId();
        return "";
    }

    public String getTitle() {
        if (mADViewController != null)
            return mADViewController.getTitle();
        return "";
    }

    public int getStickyRate() {
        if (mADViewController != null)
            return mADViewController.getStickyRate();
        // Falls back to 0 rather than failing when there is no controller.
        return 0;
    }

    @Override
    public boolean isParametersValid() {
        // Only a null ad space is rejected; an empty string still passes.
        return mAdSpace != null;
    }

    @Override
    public Hashtable<String, Object> getCustomData() {
        return customData;
    }

    @Override
    public FullScreenAdListener getAdListener() {
        return mADListener;
    }

    @Override
    public void setCustomData(Hashtable<String, Object> customData) {
        // Keeps the caller's table reference, so later changes the caller makes to it are visible
        // here.
        this.customData = customData;
    }

    public void setAdListener(FullScreenAdListener listener) {
        mADListener = listener;
    }
}
