package prinerel.sdk.aasads.core;

import java.util.Hashtable;

public interface AASAd {
    boolean isLoaded();

    void load();

    void destroy();

    String getAdSpace();

    String getAdType();

    String getAdSize();

    boolean isParametersValid();

    Hashtable<String, Object> getCustomData();

    void setCustomData(Hashtable<String, Object> customData);

    FullScreenAdListener getAdListener();

    interface FullScreenAdListener {
        void onReady();

        void onFailToLoad(AASError error);

        void onShow();

        void onClick();

        void onDismiss();

        /**
         * A rewarded ad has been watched long enough to earn its reward.
         */
        default void onComplete() {
        }

        /**
         * The ad could not be shown: nothing was loaded, or its screen failed.
         */
        default void onFailToShow() {
        }
    }
}
