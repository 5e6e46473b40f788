/*
 * Passes each lifecycle step of the ad's screen to one AASFullscreenActivityController that is
 * built in onCreate from the launching intent and its ad load result.
 */
package prinerel.sdk.aasads.core;

import prinerel.sdk.aasads.model.AASAdLoadResult;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The screen a full-screen ad is shown on; AASFullscreenActivityController does the work.
 */
public class AASFullscreenActivity extends Activity {
    static final String EXTRA_AD_LOAD_RESULT = "prinerel.sdk.aasads.AD_LOAD_RESULT";
    private AASFullscreenActivityController mController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Put there by AASAdViewController.showInterstitial; getParcelableExtra gives null when
        // the extra is absent.
        AASAdLoadResult adLoadResult = getIntent().getParcelableExtra(EXTRA_AD_LOAD_RESULT);
        mController = new AASFullscreenActivityController(this, savedInstanceState, getIntent(), adLoadResult);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mController.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mController.resume();
    }

    @Override
    public void onBackPressed() {
        // Back leaves the screen only while the controller allows it; otherwise the press is
        // swallowed.
        if (mController.backButtonEnabled())
            super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mController.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The controller is destroyed before the activity's own teardown runs.
        mController.destroy();
        super.onDestroy();
    }
}
