/*
 * Adapts the AASBanner and AASNative ad classes to the PrineRelBannerInterface lifecycle. Each
 * load first checks whether the "ADSERVER" init adapter has finished. If it has not, the load
 * registers a listener that reruns the same load after initialization and returns false. Once
 * initialized, it builds an ad sized from mBannerResponseItem.ZoneSize and forwards the ad's
 * ready, fail, show and click callbacks to the base class. On ready it stores the ad in the
 * inherited mAd field, which the view builders, the lifecycle methods and the JSON getters then
 * read by checking its runtime type.
 */
package prinerel.sdk.networkadapter;

import prinerel.sdk.PrineRelViewBinder;
import prinerel.sdk.R;
import prinerel.sdk.aasads.core.AASAd;
import prinerel.sdk.aasads.core.AASError;
import prinerel.sdk.aasads.core.AASNativeAdData;
import prinerel.sdk.aasads.core.AASUtil;
import prinerel.sdk.aasads.sdk.AASBanner;
import prinerel.sdk.aasads.sdk.AASNative;
import prinerel.sdk.base.PrineRel;
import prinerel.sdk.base.PrineRelAdNetworkManager;
import prinerel.sdk.base.PrineRelUtil;
import prinerel.sdk.interfaces.PrineRelBannerInterface;
import prinerel.sdk.listener.PrineRelInitializationListener;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class PrineRelAdserverBannerAdapter extends PrineRelBannerInterface {

    /**
     * Used only by the native onReady callback, so that storing mAd and sending the ready or
     * refresh notice happen as one step.
     */
    private Object lock = new Object();

    @Override
    protected boolean loadBanner(final WeakReference<Activity> activity) {

        // A false return tells the caller that nothing was requested yet; the request is reported
        // only from the listener, after a retried load succeeds.
        if (!PrineRelAdNetworkManager.getInstance().getInitAdapter("ADSERVER").isInitAdNetworkCompletedSuccessfully) {
            PrineRelAdNetworkManager.getInstance().getInitAdapter("ADSERVER").setInitListener(new PrineRelInitializationListener() {

                @Override
                public void onInitialized() {
                    // The retry re-checks the init flag, so it returns true and reports
                    // onAmrRequested only once initialization has been marked successful.
                    if (loadBanner(activity)) {
                        onAmrRequested(mBannerResponseItem);
                    }
                }

                @Override
                public void onError(String error) {
                    onAmrFail(mBannerResponseItem, "onError: " + error);
                }
            });
            return false;
        }

        // A ZoneSize of 250 selects "mpu" and every other value selects "banner"; for example 90
        // gives "banner" here, while the native load maps it to "leaderboard".
        final AASBanner bannerAd = new AASBanner(PrineRel.getInstance().getContext(), mBannerResponseItem.ZoneSize == 250 ? "mpu" : "banner", mBannerResponseItem.AdSpaceId);
        bannerAd.setAdListener(new AASAd.BannerAdListener() {
            @Override
            public void onReady() {
                // mAd is assigned before the notice so getBannerAdView can already return this
                // banner. hasResponse is inherited state: while it is false the ad is reported as
                // the first ready one, otherwise as a refresh.
                mAd = bannerAd;
                if (!hasResponse) {
                    onAmrReady();
                } else {
                    onAmrAdRefreshed();
                }
            }

            @Override
            public void onFailToLoad(AASError error) {
                onAmrFail(mBannerResponseItem, error.errorCode,"onFail");
            }

            @Override
            public void onDismiss() {}

            @Override
            public void onShow() {
                onAdNetworkImpression();
            }

            @Override
            public void onClick() {
                onAmrClick();
            }
        });

        // The network data is attached before load() so that the request carries it.
        bannerAd.setCustomData(mBannerResponseItem.NetworkData);
        bannerAd.load();
        return true;
    }

    @Override
    protected View getBannerAdView(WeakReference<Activity> activity) {
        // mAd stays null until some onReady has run, so the caller gets no view before a
        // successful load.
        if (mAd == null) {
            return null;
        }
        // Expects mAd to have been set by loadBanner's onReady.
        return ((AASBanner) mAd).getAdView();
    }

    /**
     * Banner ads need no pause or resume handling here; only the native methods forward these
     * calls to the ad.
     */
    @Override
    protected void pauseBanner() {
    }

    @Override
    protected void resumeBanner() {
    }

    @Override
    protected void destroyBanner() {
        // The type check skips a null mAd or a native ad, which destroyNative handles instead.
        if (mAd instanceof AASBanner) { ((AASBanner) mAd).destroy(); }
    }

    @Override
    protected boolean loadNative(final WeakReference<Activity> activity) {
        if (!PrineRelAdNetworkManager.getInstance().getInitAdapter("ADSERVER").isInitAdNetworkCompletedSuccessfully) {
            PrineRelAdNetworkManager.getInstance().getInitAdapter("ADSERVER").setInitListener(new PrineRelInitializationListener() {

                @Override
                public void onInitialized() {
                    if (loadNative(activity)) {
                        onAmrRequested(mBannerResponseItem);
                    }
                }

                @Override
                public void onError(String error) {
                    onAmrFail(mBannerResponseItem, "onError: " + error);
                }
            });
            return false;
        }
        // Sizes map as follows: 250 gives "mpu", 90 gives "leaderboard", and any other value gives
        // "banner".
        final AASNative prineRelNativeAd = new AASNative(PrineRel.getInstance().getContext(), mBannerResponseItem.ZoneSize == 250 ? "mpu" : mBannerResponseItem.ZoneSize == 90 ? "leaderboard" : "banner", mBannerResponseItem.AdSpaceId);
        prineRelNativeAd.setAdListener(new AASAd.BannerAdListener() {
            @Override
            public void onReady() {
                synchronized (lock) {
                    mAd = prineRelNativeAd;
                    if (!hasResponse) {
                        onAmrReady();
                    } else {
                        onAmrAdRefreshed();
                    }
                }
            }

            @Override
            public void onFailToLoad(AASError error) {
                onAmrFail(mBannerResponseItem, error.errorCode,"onFail");
            }

            @Override
            public void onDismiss() {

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

        prineRelNativeAd.setCustomData(mBannerResponseItem.NetworkData);
        prineRelNativeAd.load();
        return true;
    }

    @Override
    protected View getNativeAdView(LayoutInflater inflater, PrineRelViewBinder viewBinder, final WeakReference<Activity> activity, final ViewGroup container) {

        // The layout is inflated without attaching it to the container. The bare layout is what
        // the caller receives when data is missing or rendering throws.
        View main = inflater.inflate(viewBinder.layoutId, container, false);

        try {
            // If mAd is null or not an AASNative, the exception is caught below and the plain
            // layout is returned after an impression is reported.
            final AASNative prineRelNativeAd = (AASNative) mAd;
            AASNativeAdData nativeData = prineRelNativeAd.getData();
            // Without data, the unfilled layout is returned and no impression is reported.
            if (nativeData == null) {
                return main;
            }
            ImageView iconImage = main.findViewById(viewBinder.iconImageId);
            ImageView mainImage = main.findViewById(viewBinder.mainImageId);
            TextView callToAction = main.findViewById(viewBinder.callToActionId);
            TextView title = main.findViewById(viewBinder.titleId);
            TextView description = main.findViewById(viewBinder.textId);
            ImageView adInfo = main.findViewById(viewBinder.privacyIconId);
            ImageView soundIcon = main.findViewById(R.id.ad_sound);

            VideoView videoView = null;
            // A non-empty video URL swaps the main ImageView for a VideoView in the same slot
            // before any content is bound.
            if (nativeData.videoUrl != null && !nativeData.videoUrl.isEmpty()) {
                videoView = replaceVideoView(mainImage, viewBinder.mainImageId);
            }

            // If replacement returned null, this branch is skipped and the image branch can still
            // use mainImage.
            if (nativeData.videoUrl != null && !nativeData.videoUrl.isEmpty() && videoView != null) {
                // The video plays from a local file that AASUtil.getFile resolves for the URL, not
                // straight from the URL.
                File mediaFile = AASUtil.getFile(main.getContext(), nativeData.videoUrl);
                videoView.setVideoURI(Uri.fromFile(mediaFile));
                prineRelNativeAd.setMediaView(videoView);
                // The sound icon is shown only for video and set to GONE in both other branches.
                if (soundIcon != null) {
                    soundIcon.setVisibility(View.VISIBLE);
                }
            } else if (nativeData.imageUrl != null && !nativeData.imageUrl.isEmpty() && mainImage != null) {
                prineRelNativeAd.setMediaView(mainImage);
                File imageFile = AASUtil.getFile(main.getContext(), nativeData.imageUrl);
                Bitmap bmImg = AASUtil.decodeFile(imageFile);
                mainImage.setImageBitmap(bmImg);

                if (soundIcon != null) {
                    soundIcon.setVisibility(View.GONE);
                }
            } else {
                if (soundIcon != null) {
                    soundIcon.setVisibility(View.GONE);
                }
            }
            if (iconImage != null) {
                // The icon URL must be longer than one character; a null, empty or one-character
                // URL hides the icon view.
                if (nativeData.iconUrl != null && nativeData.iconUrl.length() > 1){
                    iconImage.setImageBitmap(AASUtil.decodeFile(AASUtil.getFile(main.getContext(), nativeData.iconUrl)));
                } else{
                    iconImage.setVisibility(View.GONE);
                }
            }
            // Each setter receives its view even when the layout lacks it and the view is null.
            prineRelNativeAd.setIconImageView(iconImage);
            if (callToAction != null) {
                callToAction.setText(nativeData.callToAction);
            }
            prineRelNativeAd.setCallToAction(callToAction);
            if (title != null) {
                title.setText(nativeData.header);
            }
            prineRelNativeAd.setTitle(title);
            if (description != null) {
                description.setText(nativeData.detail);
            }
            prineRelNativeAd.setDescription(description);
            // The privacy icon is only ever made visible here, never hidden, so without a URL it
            // keeps its visibility from the layout.
            if (adInfo != null && nativeData.privacyIconUrl != null && !nativeData.privacyIconUrl.isEmpty()) {
                adInfo.setVisibility(View.VISIBLE);
            }
            prineRelNativeAd.setPrivacyIcon(adInfo);
            if (soundIcon != null) {
                prineRelNativeAd.setSoundIcon(soundIcon);
            }
            // mainImageId still finds the media view after a video swap, because replaceVideoView
            // gives the VideoView the same id.
            prineRelNativeAd.setClickableViews(new int[] {viewBinder.privacyIconId, viewBinder.titleId, viewBinder.mainImageId, viewBinder.textId, viewBinder.callToActionId, viewBinder.iconImageId, R.id.ad_sound});

            // On success the view from render() is returned, so the impression call below is not
            // reached.
            return prineRelNativeAd.render(main);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only after an exception was caught in the block above.
        onAdNetworkImpression();
        return main;

    }

    /**
     * Fills one missing dimension at 16:9 using integer maths. For example, height 360 with width
     * ≤ 0 gives width 360*16/9 = 640, and width 320 with height ≤ 0 gives height 180. When both
     * sides are positive, or neither is, the params are left as they are. If the source is null or
     * has no parent, the exception is logged and null is returned.
     */
    private VideoView replaceVideoView(ImageView source, int sourceId) {
        try {
            ViewGroup.LayoutParams layoutParam = source.getLayoutParams();
            if (layoutParam.height > 0 && layoutParam.width <= 0) {
                layoutParam.width = layoutParam.height * 16 / 9;
            }else if (layoutParam.height <= 0 && layoutParam.width > 0) {
                layoutParam.height = layoutParam.width * 9 / 16;
            }

            // Inserting at the source's index keeps the sibling order; the source is removed only
            // after the VideoView is in place.
            VideoView videoView = new VideoView(source.getContext());
            ((ViewGroup) source.getParent()).addView(videoView, ((ViewGroup) source.getParent()).indexOfChild(source), layoutParam);
            ((ViewGroup) source.getParent()).removeView(source);

            // Reusing the id lets lookups and click registration that use mainImageId reach the
            // video.
            videoView.setId(sourceId);

            return videoView;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    @Override
    protected void destroyNative() {
        // These three lifecycle calls act only when mAd holds a native ad, so a banner or a null
        // mAd is ignored.
        if (mAd instanceof AASNative) { ((AASNative) mAd).destroy(); }
    }

    @Override
    protected void resumeNative() {
        if (mAd instanceof AASNative) { ((AASNative) mAd).resume(); }
    }

    @Override
    protected void pauseNative() {
        if (mAd instanceof AASNative) { ((AASNative) mAd).pause(); }
    }

    @Override
    public String getAdInfo() {

        // An empty string, not JSON, signals that no ad has loaded.
        if (mAd == null) {
            return "";
        }
        if (mAd instanceof AASNative) {
            AASNative prineRelNative = (AASNative) mAd;
            // Text fields pass through escapeJSONString, while the URL fields and ad id are
            // inserted as they are. Advertiser is always an empty string.
            return String.format("{\"Network\":\"%s\",\"Placement\":\"%s\",\"Advertiser\":\"%s\",\"AdId\":\"%s\",\"Title\":\"%s\",\"Body\":\"%s\",\"Icon\":\"%s\",\"Image\":\"%s\",\"CTAText\":\"%s\",\"CTAUrl\":\"%s\"}",
                    mBannerResponseItem.Network,
                    mBannerResponseItem.PlacementId,
                    "",
                    prineRelNative.getAdId(),
                    PrineRelUtil.escapeJSONString(prineRelNative.getData().header),
                    PrineRelUtil.escapeJSONString(prineRelNative.getData().detail),
                    prineRelNative.getData().iconUrl,
                    prineRelNative.getData().imageUrl,
                    PrineRelUtil.escapeJSONString(prineRelNative.getData().callToAction),
                    prineRelNative.getData().clickUrl
                    );
        } else if (mAd instanceof AASBanner) {
            AASBanner prineRelNative = (AASBanner) mAd;
            // A banner supplies only network, placement and ad id; every creative field is an
            // empty string.
            return String.format("{\"Network\":\"%s\",\"Placement\":\"%s\",\"Advertiser\":\"%s\",\"AdId\":\"%s\",\"Title\":\"%s\",\"Body\":\"%s\",\"Icon\":\"%s\",\"Image\":\"%s\",\"CTAText\":\"%s\",\"CTAUrl\":\"%s\"}",
                    mBannerResponseItem.Network,
                    mBannerResponseItem.PlacementId,
                    "",
                    prineRelNative.getAdId(),
                    "",
                    "",
                    "",
                    "",
                    "",
                    ""
            );
        }
        return "";
    }

    @Override
    public boolean isActivityRequiredForLoad(Activity activity) {
        // Ads are built with the application context from PrineRel, so no Activity is needed to
        // load.
        return false;
    }

    @Override
    public String getAdData() {
        if (mAd == null) {
            return "";
        }
        if (mAd instanceof AASNative) {
            AASNative prineRelNativeAd = (AASNative) mAd;
            // Locale.ENGLISH keeps the %d sticky rate in ASCII digits whatever the device locale.
            // The native form adds IconURL to the fields of the banner form.
            return String.format(Locale.ENGLISH, "{\"stickyRate\":%d, \"adID\":\"%s\", \"Title\":\"%s\", \"IconURL\":\"%s\"}", prineRelNativeAd.getStickyRate(), prineRelNativeAd.getAdId(), PrineRelUtil.escapeJSONString(prineRelNativeAd.getTitle()), prineRelNativeAd.getData().iconUrl);
        } else if (mAd instanceof AASBanner) {
            AASBanner prineRelBannerAd = (AASBanner) mAd;
            return String.format(Locale.ENGLISH, "{\"stickyRate\":%d, \"adID\":\"%s\", \"Title\":\"%s\"}", prineRelBannerAd.getStickyRate(), prineRelBannerAd.getAdId(), PrineRelUtil.escapeJSONString(prineRelBannerAd.getTitle()));
        } else {
            return "";
        }
    }

    @Override
    public boolean isSafeForCache() {
        return false;
    }

}
