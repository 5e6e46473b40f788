package prinerel.sdk.aasads.html;

/**
 * What an ad's web view reports; each callback does nothing unless overridden.
 */
public abstract class BaseWebViewListener {
    public void onVisibilityChanged(boolean isVisible) {
    }

    public void onFailed() {
    }

    public void onResize(boolean isLandscape) {
    }

    public void onExpand() {
    }

    public void onRenderProcessGone(int rendererPriorityAtExit) {
    }

    public void onClicked(String url) {
    }

    public void onClose() {
    }

    public void onVideoDuration(double duration, double currentSec) {
    }

    public void onSkip() {
    }
}
