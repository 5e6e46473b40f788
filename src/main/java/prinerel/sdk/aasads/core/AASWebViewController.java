/*
 * Builds, on construction, a frame that holds a JavaScript-enabled web view loaded with the ad's
 * HTML and a hidden corner label above it. Link taps, main-frame load errors, renderer crashes,
 * corner taps and the page's bridge calls all go to one BaseWebViewListener, which does nothing
 * until setAASWebViewListener replaces it. The host drives the page through onShow, onSkip and
 * setDimensions, each calling a page function by name, and switches the corner label between
 * countdown, Skip and Close. destroy empties the frame and destroys the web view.
 */
package prinerel.sdk.aasads.core;

import prinerel.sdk.aasads.html.BaseWebViewListener;
import prinerel.sdk.aasads.model.AASAdLoadResult;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * An ad's web view, showing its HTML, with one corner control that counts down, then offers Skip
 * or Close. The page talks back through the AASBridge JavaScript object.
 */
public class AASWebViewController {
    private final Context mContext;
    private final FrameLayout mAdContainer;
    private final WebView mWebView;
    private final TextView mCornerControl;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * An empty listener by default, so events that come before setAASWebViewListener are dropped
     * instead of hitting null.
     */
    private BaseWebViewListener mListener = new BaseWebViewListener() {
    };

    public AASWebViewController(Context context, String html) {
        mContext = context;
        mAdContainer = new FrameLayout(context);
        mWebView = new WebView(context);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Lets the ad's media play without a tap.
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // The page reaches the Bridge methods as AASBridge.
        mWebView.addJavascriptInterface(new Bridge(), "AASBridge");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation counts as a click and is opened outside; returning true keeps
                // the web view on the ad page.
                mListener.onClicked(url);
                try {
                    // A new task is needed because the context may not be an Activity.
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {
                    // When no app can open the URL, the click is still reported but only logged
                    // here.
                    Log.w("AASLOG", "No app opens " + url);
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // A failed subresource such as an image is ignored; only a failure of the page
                // itself is reported.
                if (request.isForMainFrame())
                    mListener.onFailed();
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                mListener.onRenderProcessGone(detail.rendererPriorityAtExit());
                // Returning true tells WebView the app has handled the renderer's exit, so the app
                // process is not ended with it; this web view must not be used afterwards.
                return true;
            }
        });
        mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        mAdContainer.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 8 dp in pixels; at density 2 that is 16 px, giving the label 32 px of side padding and
        // 16 px top and bottom.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
        mCornerControl = new TextView(context);
        // Sized in sp, so the label follows the user's font scale.
        mCornerControl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mCornerControl.setPadding(2 * padding, padding, 2 * padding, padding);
        // Stays hidden until a countdown or a button is first shown.
        mCornerControl.setVisibility(TextView.GONE);
        // Pinned to the top end corner, and drawn over the web view because it is added after it.
        FrameLayout.LayoutParams corner = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        corner.setMargins(padding, padding, padding, padding);
        mAdContainer.addView(mCornerControl, corner);
    }

    public FrameLayout getAdContainer() {
        return mAdContainer;
    }

    public void setAASWebViewListener(BaseWebViewListener listener) {
        mListener = listener;
    }

    /**
     * Shows the seconds left on a grey control that does nothing when tapped.
     */
    public void updateCountDown(int seconds) {
        // Alpha 153 of 255 is 60 percent black.
        showCornerControl(String.valueOf(seconds), Color.argb(153, 0, 0, 0), Color.LTGRAY, null);
    }

    public void showSkipButton(AASAdLoadResult ad) {
        // Alpha 204 of 255 is 80 percent black.
        showCornerControl("Skip", Color.argb(204, 0, 0, 0), Color.WHITE, () -> mListener.onSkip());
    }

    public void showCloseButton(AASAdLoadResult ad) {
        // Alpha 230 of 255 is about 90 percent black.
        showCornerControl("Close", Color.argb(230, 0, 0, 0), Color.WHITE, () -> mListener.onClose());
    }

    private void showCornerControl(String text, int backColor, int textColor, Runnable onTap) {
        mCornerControl.setText(text);
        mCornerControl.setBackgroundColor(backColor);
        mCornerControl.setTextColor(textColor);
        // setOnClickListener makes a view clickable, so setClickable must come after it to leave a
        // countdown untappable.
        mCornerControl.setOnClickListener(onTap != null ? v -> onTap.run() : null);
        mCornerControl.setClickable(onTap != null);
        mCornerControl.setVisibility(TextView.VISIBLE);
    }

    public void onShow() {
        loadJavascript("webviewDidAppear();");
        mListener.onVisibilityChanged(true);
    }

    public void onSkip() {
        loadJavascript("webviewDidSkip();");
    }

    public void setDimensions(int width, int height) {
        // Locale.ENGLISH keeps the digits plain, so 1080 by 1920 gives
        // webviewSetDimensions(1080,1920);.
        loadJavascript(String.format(Locale.ENGLISH, "webviewSetDimensions(%d,%d);", width, height));
    }

    /**
     * Runs the script in the page; a function the page does not define is skipped.
     */
    public void loadJavascript(String js) {
        // No result callback is given, so whatever the script returns is discarded.
        mWebView.evaluateJavascript("try{" + js + "}catch(e){}", null);
    }

    public void destroy() {
        // The web view is taken out of the frame before it is destroyed.
        mAdContainer.removeAllViews();
        mWebView.destroy();
    }

    /**
     * What the page calls; the calls come on a background thread and are handed to the main one.
     */
    private class Bridge {
        @JavascriptInterface
        public void close() {
            mMainHandler.post(() -> mListener.onClose());
        }

        @JavascriptInterface
        public void skip() {
            mMainHandler.post(() -> mListener.onSkip());
        }

        @JavascriptInterface
        public void videoDuration(double duration, double currentSec) {
            // The page's duration and current second are both passed on unchanged.
            mMainHandler.post(() -> mListener.onVideoDuration(duration, currentSec));
        }
    }
}
