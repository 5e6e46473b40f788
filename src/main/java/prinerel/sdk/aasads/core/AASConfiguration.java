package prinerel.sdk.aasads.core;

import prinerel.sdk.aasads.sdk.AASSdk;

import android.content.Context;

/**
 * The ad SDK's state once initialised: the settings the ads are requested with.
 */
public class AASConfiguration {
    private AASSdk.AASSettings settings;
    private boolean initialised;

    public AASConfiguration(AASSdk.AASSettings settings) {
        this.settings = settings;
    }

    /**
     * Fails when the settings name no ad server to ask for ads.
     */
    public void initialize(AASSdk.AASSdkListener listener) {
        if (settings.getAdServerUrl() == null || settings.getAdServerUrl().isEmpty()) {
            listener.onFail();
            return;
        }
        initialised = true;
        listener.onInitialized();
    }

    public void updateSettings(AASSdk.AASSettings settings) {
        if (settings != null)
            this.settings = settings;
    }

    public void destroy() {
        initialised = false;
    }

    public boolean isInitialised() {
        return initialised;
    }

    public AASSdk.AASSettings getSettings() {
        return settings;
    }

    public Context getContext() {
        return settings.getContext().getApplicationContext();
    }
}
