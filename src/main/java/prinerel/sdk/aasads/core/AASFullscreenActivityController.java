/*
 * Runs the full-screen ad screen inside an activity. It takes the web view controller cached under
 * the ad's callback identifier, puts its container on screen, and reports show, click, dismiss,
 * complete and fail-to-show events to AASFullScreenAdObservable under that identifier. For
 * rewarded or skippable ads, a runnable on the main looper ticks once a second. Each tick advances
 * a local timer, updates the countdown and, once the skip delay has passed, shows a skip or close
 * button. Other ads get the close button at once. Back is allowed only after the close button has
 * appeared.
 */
package prinerel.sdk.aasads.core;

import prinerel.sdk.aasads.html.BaseWebViewListener;
import prinerel.sdk.aasads.model.AASAdLoadResult;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AASFullscreenActivityController {

    private final Activity mActivity;
    private final AASAdLoadResult mAdData;
    private AASWebViewController aasWebViewController;
    /**
     * Ensures ACTION_AD_COMPLETE is sent at most once, since the tick can call showSkipButton many
     * times.
     */
    private boolean mCompleteCallbackFired;
    /**
     * Skip delay in milliseconds, from skippableAt seconds; for example, 5 becomes 5000.
     */
    private int mShowCloseButtonDelayMillis;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private double mVideoDuration;

    private boolean mIsCalibrationDone;
    private boolean mShowCloseButtonEventFired;
    /**
     * Milliseconds counted by the one-second ticks.
     */
    private int mElapsedTimeFromJAVA;
    /**
     * Milliseconds reported by the web view's video progress.
     */
    private int mElapsedTimeFromHTML;


    public AASFullscreenActivityController(final Activity activity, Bundle savedInstanceState, Intent intent, AASAdLoadResult aasAdLoadResult) {
        mActivity = activity;
        mAdData = aasAdLoadResult;

        // The web view must already be cached under this identifier; if not, the screen reports
        // fail-to-show, finishes, and returns before anything uses the null controller.
        aasWebViewController = AASWebViewCache.getInstance().getFromCache(aasAdLoadResult.getCallBackIdentifier());
        if (aasWebViewController == null)
        {
            Log.e("AASLOG", "FullscreenActivity not loaded before. Finishing the activity.");
            AASFullScreenAdObservable.getInstance().notifyObservers(aasAdLoadResult.getCallBackIdentifier(), "ACTION_AD_FAIL_TO_SHOW", null);
            activity.finish();
            return;
        }

        aasWebViewController.setAASWebViewListener(new BaseWebViewListener() {
            @Override
            public void onVisibilityChanged(boolean isVisible) {
                if (isVisible) {
                    Log.v("AASLOG", "Show Success - onVisibilityChanged");
                    AASFullScreenAdObservable.getInstance().notifyObservers(mAdData.getCallBackIdentifier(), "ACTION_AD_SHOW", null);
                }
            }

            @Override
            public void onFailed() {
                Log.e("AASLOG", "FullscreenAdController failed to load. Finishing FullscreenActivity.");
                AASFullScreenAdObservable.getInstance().notifyObservers(mAdData.getCallBackIdentifier(), "ACTION_AD_FAIL_TO_SHOW", null);
                activity.finish();
            }

            @Override
            public void onResize(boolean isLandscape) {
                // Do nothing
            }

            @Override
            public void onExpand() {
                // Do nothing
            }

            @Override
            public void onRenderProcessGone(final int rendererPriorityAtExit) {
                Log.e("AASLOG", "Finishing the activity due to a problem: " + rendererPriorityAtExit);
                mActivity.finish();
            }

            @Override
            public void onClicked(final String url) {
                super.onClicked(url);
                Log.i("AASLOG", "AFAFullScreenActivitycontroller onClicked();");
                AASFullScreenAdObservable.getInstance().notifyObservers(mAdData.getCallBackIdentifier(), "ACTION_AD_CLICK", null);
            }

            @Override
            public void onClose() {
                AASFullScreenAdObservable.getInstance().notifyObservers(mAdData.getCallBackIdentifier(), "ACTION_AD_DISMISS", null);
                // Observers hear the dismiss before the page is told it closed and the activity
                // finishes.
                aasWebViewController.loadJavascript("webviewDidClose();");
                mActivity.finish();
            }

            @Override
            public void onVideoDuration(double duration, double currentSec) {
                // Reports without a positive duration are ignored; currentSec becomes
                // milliseconds, so 12.4 gives 12400.
                if (duration > 0) {
                    mVideoDuration = duration;
                    mElapsedTimeFromHTML = (int) (currentSec * 1000);
                }
            }

            @Override
            public void onSkip() {
                aasWebViewController.onSkip();
                // Showing the close button sets the flag that makes the next tick return without
                // posting again, ending the countdown.
                showCloseButton();
            }
        });

        activity.setContentView(aasWebViewController.getAdContainer());
        Point p = AASUtil.getScreenDims(activity);
        aasWebViewController.setDimensions(AASUtil.convertPxToDp(activity, p.x), AASUtil.convertPxToDp(activity, p.y));
        aasWebViewController.onShow();
        // Rewarded ads always count down, even with skippableAt 0. Then the delay is 0, and the
        // first tick, at 1000 ms elapsed, goes straight to the skip or close path.
        if (aasAdLoadResult.getAdType().equals("rewarded") || (aasAdLoadResult.getSkippableAt() > 0)) {
            mShowCloseButtonDelayMillis = aasAdLoadResult.getSkippableAt() * 1000;
            mIsCalibrationDone = true;
            // The first tick comes after one second, but the countdown is drawn now; with
            // skippableAt 5 and nothing elapsed it shows ceil(5 - 0) = 5.
            mMainHandler.postDelayed(mCloseButtonCountdownRunnable, 1000);
            updateCountDown((int) Math.ceil(mShowCloseButtonDelayMillis / 1000.0 - getElapsedTime() / 1000.0));
        } else {
            showCloseButton();
        }
    }


    private Runnable mCloseButtonCountdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Time advances before the flag check. Once the close button is shown, the runnable
            // returns without posting again, so ticking stops.
            increaseJAVAElapsedTime();
            calculateQuartile();
            if (mShowCloseButtonEventFired) {
                return;
            }
            if (getElapsedTime() >= mShowCloseButtonDelayMillis) {
                // With a known duration of 30 s and 10000 ms elapsed, 30 <= 10 is false, so the
                // skip button shows and ticking goes on. The close button comes only once elapsed
                // time covers the whole video.
                if (mVideoDuration != 0 && mVideoDuration <= getElapsedTime() / 1000.0) {
                    showCloseButton();
                } else {
                    showSkipButton();
                    mMainHandler.postDelayed(mCloseButtonCountdownRunnable, 1000);
                }
            } else {
                // With a delay of 5000 and 2000 elapsed, the countdown shows ceil(5.0 - 2.0) = 3.
                updateCountDown((int) Math.ceil(mShowCloseButtonDelayMillis / 1000.0 - getElapsedTime() / 1000.0));
                mMainHandler.postDelayed(mCloseButtonCountdownRunnable, 1000);
            }
        }
    };

    protected void pause() {
    }

    protected void resume() {
    }


    protected boolean backButtonEnabled() {
        return mShowCloseButtonEventFired;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //not required
    }

    public void destroy() {
        try {
            // Pending ticks are removed first so none runs against the web view being destroyed.
            mMainHandler.removeCallbacks(mCloseButtonCountdownRunnable);
            // Null when the constructor returned early on a cache miss.
            if (aasWebViewController != null)
                aasWebViewController.destroy();
            // After close or fail-to-show the ad no longer listens, so this dismiss reaches it only
            // when the screen went another way.
            AASFullScreenAdObservable.getInstance().notifyObservers(mAdData.getCallBackIdentifier(), "ACTION_AD_DISMISS", null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private boolean countDownPaused;

    private void resumeCountdown() {
        countDownPaused = false;
    }

    private void pauseCountdown() {
        countDownPaused = true;
    }

    private void calculateQuartile() {
        if (mVideoDuration <= 0)
            return;
        // Quarter length of the video in seconds; for a 20 s video and 12000 ms elapsed, floor(12
        // / 5) gives quartile index 2.
        double unit = mVideoDuration / 4.0;
        if (unit == 0)
            unit = 1;

        double current = Math.floor((getElapsedTime() / 1000.0) / unit);
    }


    private void increaseJAVAElapsedTime() {
        // While paused, each tick adds 0, so the elapsed time holds still.
        mElapsedTimeFromJAVA += countDownPaused ? 0 : 1000;
    }

    private int getElapsedTime() {
        // For example, with the local timer at 25000 and the web view at 12000, the difference of
        // 15000 exceeds 10000 and 25000 is used; with the local timer at 15000, 12000 is used.
        if (mAdData.isVideoAd()) {
            // Trust the local timer only when it is more than 10 seconds ahead of the web view's report
            return mElapsedTimeFromJAVA - 10000 > mElapsedTimeFromHTML ? mElapsedTimeFromJAVA : mElapsedTimeFromHTML;
        } else {
            return mElapsedTimeFromJAVA;
        }
    }

    void showSkipButton() {
        // Rewarded ads count as complete when the skip delay is reached, not when the screen
        // closes.
        if (!mCompleteCallbackFired && mAdData.getAdType().equals("rewarded")) {
            AASFullScreenAdObservable.getInstance().notifyObservers(mAdData.getCallBackIdentifier(), "ACTION_AD_COMPLETE", null);
            mCompleteCallbackFired = true;
        }
        // Without an end card the skip step goes straight to the close button.
        if (mAdData.showEndCard()) {
            aasWebViewController.showSkipButton(mAdData);
        } else {
            showCloseButton();
        }
    }

    void updateCountDown(final int finalSec) {
        aasWebViewController.updateCountDown(finalSec);
    }

    void showCloseButton() {
        // The flag is set before the web view call; it stops the countdown at the next tick and
        // enables back.
        mShowCloseButtonEventFired = true;
        aasWebViewController.showCloseButton(mAdData);
    }

}
