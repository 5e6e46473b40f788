/*
 * Holds one loaded ad, built either from the server's JSON response or from a Parcel, and exposes
 * its fields to the display code through getters. The JSON constructor copies the fields and
 * records whether the media is video. Then, for ads that are neither HTML media nor native, it
 * fills a local HTML template so the ad renders in a WebView: decideTemplateName picks the
 * template and convertToHTML substitutes its placeholders. writeToParcel and the Parcel
 * constructor carry every field, including the chosen template name, and the Parcel path does not
 * run conversion again.
 */
package prinerel.sdk.aasads.model;

import prinerel.sdk.aasads.core.AASUtil;
import prinerel.sdk.aasads.external.AASViewabilityVendor;

import android.content.Context;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Set;

import org.json.JSONObject;

@SuppressWarnings({"FieldCanBeLocal", "unused", "WeakerAccess", "UnusedDeclaration"})
public class AASAdLoadResult implements Parcelable {

    //---------------------------  META  ------------------------------ \\
    private long callBackIdentifier = 0;

    private String template, adID;
    private int stickyRate;

    private String type;
    // Size passed in by the caller rather than read from JSON; decideTemplateName appends it to
    // template names, so an empty string means no size suffix.
    private String mAdSize;
    // Fixed once at construction, so it keeps reflecting the original media type after conversion
    // has rewritten that type.
    private boolean mIsVideoAd;
    // Set only by convertToHTML, so it stays null for HTML media, native ads and a null JSON
    // object.
    private String mTemplateName;

    //--------------------------- CONTENT ------------------------------ \\
    // Defaults
    private String privacyURL;
    public Set<AASViewabilityVendor> getViewabilityVendors() {
        return null;
    }

    // Content
    // media object
    private AASMedia media;
    private String desc;
    private String title;
    private String iconURL;
    private String ctaText;
    private String ctaURL;
    //------------------------ RV INTERSTITIAL ------------------------- \\
    private int skippableAt;
    private String rvEndCardImageURL;

    // ---------------------------- VIDEO -------------------------------- \\
    private boolean muted;
    private boolean autoPlay;
    private boolean mediaButtonEnabled;

    // ---------------------------- OTHER -------------------------------- \\
    private String thirdPartyImpURL;
    private String impTrackingId;

    // ---------------------------- STYLE -------------------------------- \\
    // ---------------------------- Set with json object -------------------------------- \\
    private AASAdStyle style;

    // Reads fields in exactly the order writeToParcel writes them; changing the order on one side
    // without the other shifts every later value. Booleans arrive as ints, with 1 meaning true.
    private AASAdLoadResult(Parcel in) {
        this.callBackIdentifier = in.readLong();

        // META
        this.type = in.readString();

        // Content
        this.privacyURL = in.readString();
        this.ctaURL = in.readString();
        this.ctaText = in.readString();
        this.impTrackingId = in.readString();
        this.thirdPartyImpURL = in.readString();


        this.muted = in.readInt() == 1;
        this.autoPlay = in.readInt() == 1;

        this.title = in.readString();
        this.desc = in.readString();
        this.iconURL = in.readString();
        this.skippableAt = in.readInt();
        this.rvEndCardImageURL = in.readString();
        this.mediaButtonEnabled = in.readInt() == 1;
        this.media = in.readParcelable(AASMedia.class.getClassLoader());

        this.style = in.readParcelable(AASAdStyle.class.getClassLoader());

        this.mAdSize = in.readString();
        this.mIsVideoAd = in.readInt() == 1;

        this.template = in.readString();
        this.mTemplateName = in.readString();
        this.adID = in.readString();
        this.stickyRate = in.readInt();
    }

    // Missing keys do not fail: optString yields "", optInt 0 and optBoolean false. With null data
    // only the size is kept, media stays null and no conversion runs.
    public AASAdLoadResult(JSONObject data, Context context, String adSize) {
        this.mAdSize = adSize;
        if (data == null) return;

        // META
        this.type = data.optString("type");

        this.adID = data.optString("adID");
        // Content
        this.privacyURL = data.optString("privacyURL");
        this.ctaURL = data.optString("ctaURL");
        this.ctaText = data.optString("ctaText");
        this.impTrackingId = data.optString("impTrackingId");
        this.thirdPartyImpURL = data.optString("thirdPartyImpURL");
        this.muted = data.optBoolean("muted");
        this.autoPlay = data.optBoolean("autoPlay");
        this.title = data.optString("title");
        this.desc = data.optString("desc");
        this.iconURL = data.optString("iconURL");
        this.skippableAt = data.optInt("skippableAt");
        this.rvEndCardImageURL = data.optString("rvEndCardImageURL");
        this.mediaButtonEnabled = data.optBoolean("mediaButtonEnabled");

        this.media = new AASMedia(data.optJSONObject("media"));
        this.style = new AASAdStyle(data.optJSONObject("style"));
        this.template = data.optString("template");
        this.stickyRate = data.optInt("stickyRate");

        // Must run before convertToHTML, which rewrites a "video" media type to "html_converted";
        // evaluated afterwards, this check would be false for every converted video.
        mIsVideoAd = media != null && "video".equals(media.type);

        // Runs last because the template is filled from the media, style and text fields read
        // above.
        convertToHTML(context);
    }

    public AASAdStyle getAdStyle() {
        return style;
    }

    // True only when the end-card image URL is longer than three characters and the template
    // chosen during conversion is one of the two rewarded ones; a "rewarded" template with an
    // empty end-card URL gives false.
    public boolean showEndCard() {
        return rvEndCardImageURL != null && rvEndCardImageURL.length() > 3 && ("rewarded".equals(getTemplateName()) || "rewarded_image".equals(getTemplateName()));
    }

    // Needs an icon URL longer than three characters and a title longer than one; a title of "Go"
    // passes, "G" does not.
    private boolean showEndCardDetails() {
        return iconURL != null && iconURL.length() > 3 && title != null && title.length() > 1;
    }

    public String getImpTrackingId() {
        return impTrackingId;
    }

    public String getThirdPartyImpURL() {
        return thirdPartyImpURL;
    }

    public String getAdSize() {
        return mAdSize;
    }

    public boolean isMuted() {
        return muted;
    }

    public String getCtaText() {
        return ctaText;
    }

    public String getCtaURL() {
        return ctaURL;
    }

    public String getDesc() {
        return desc;
    }

    public String getTitle() {
        return title;
    }

    public String getIconURL() {
        return iconURL;
    }

    public String getAdID() { return adID; }

    public int getStickyRate() { return stickyRate; }

    // Returns the URL only while the media type is still "image"; once convertToHTML has rewritten
    // it to "html_converted", this returns null, and the same holds for getVideoURL.
    public String getImageURL() {
        if (media != null && "image".equals(media.type))
            return media.url;
        return null;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public String getVideoURL() {
        if (media != null && "video".equals(media.type))
            return media.url;
        return null;
    }

    public String getPrivacyURL() {
        // Falls back to a fixed policy address when the server sent no privacy URL, which
        // optString turns into an empty string.
        return privacyURL == null || privacyURL.isEmpty() ? "https://resources.prinerel.com/privacy-policy/" : privacyURL;
    }

    // html or native
    // html type -> using webview
    public String getAdFormat() {
        // HTML, converted templates and VAST all go to the WebView path, but only with more than
        // three characters of markup; a failed conversion leaves no markup, so the ad counts as
        // native.
        if (media != null && ("html".equals(media.type) || "html_converted".equals(media.type) || "vast".equals(media.type)) && media.htmlData != null && media.htmlData.length() > 3)
            return "html";
        return "native_android";
    }

    public String getMediaType() {
        if (media != null)
            return media.type;
        return null;
    }

    public String getAdType() {
        return type;
    }

    public boolean isVideoAd() {
        return mIsVideoAd;
    }

    public boolean isMediaButtonEnabled() {
        return mediaButtonEnabled;
    }

    public boolean showInWebView() {
        String format = getAdFormat();
        return "html".equals(format) || "mraid".equals(format);
    }

    public boolean isAdAvailable() {
        // Native ads count as available with no markup; interstitial, rewarded and banner need
        // non-empty HTML data; a null or any other type gives false.
        if (type != null && (type.equals("interstitial") || type.equals("rewarded") || type.equals("banner") || type.equals("native"))) {
            if ("native".equals(type))
                return true;
            else if (media != null && media.htmlData != null && media.htmlData.length() > 0) {
                return true;
            }
        }
        return false;
    }

    public String getAdFormatForLog() {
        return type + " - " + (media != null ? media.type : "no media");
    }

    public String getHTMLData() {
        return media.htmlData;
    }

    public Long getCallBackIdentifier() {
        return callBackIdentifier;
    }

    public void setCallBackIdentifier(long callBackIdentifier) {
        this.callBackIdentifier = callBackIdentifier;
    }

    public int getSkippableAt() {
        return skippableAt;
    }

    public String getTemplateName() {
        return mTemplateName;
    }

    // Leaves HTML media and native ads untouched; for everything else it loads the chosen template
    // and fills it in, or logs a warning when no template text was found.
    private void convertToHTML(Context context) {
        String templateOutput = null;
        // html ads and native ads need no conversion
        if ((media != null && "html".equals(media.type)) || "native".equals(type))
            return;
        // Stored before the placeholders are filled because showEndCard, used below, compares
        // against this name.
        mTemplateName = decideTemplateName();
        // if has an template
        if (mTemplateName.length() > 0) {
            // The template is looked up by name through AASUtil; an empty name skips the lookup,
            // leaving templateOutput null so the warning branch runs.
            templateOutput = AASUtil.getLocalHtmlFile(mTemplateName);
        }

        // Conversion process

        if (templateOutput != null && templateOutput.length() > 0) {
            Log.i("AASLOG", "Template name : " + mTemplateName);
            // Gives the converted markup a media object to live in when the JSON had none.
            if (media == null)
                media = new AASMedia(null);
            // type fix
            media.type = (media.type == null || (media.type.equals("image") || media.type.equals("video"))) ? "html_converted" : media.type;
            // data copy
            templateOutput = templateOutput.replace("[@MAIN_ASSET]", (media.url != null) ? media.url : "");
            templateOutput = templateOutput.replace("[@END_CARD_IMAGE]", rvEndCardImageURL);
            templateOutput = templateOutput.replace("[@ICON_IMAGE]", iconURL);
            templateOutput = templateOutput.replace("[@CLICK_URL]", ctaURL);
            templateOutput = templateOutput.replace("[@TITLE_TEXT]", title);
            templateOutput = templateOutput.replace("[@DESCRIPTION_TEXT]", desc);
            templateOutput = templateOutput.replace("[@CTA_TEXT]", ctaText);
            templateOutput = templateOutput.replace("[@AD_BUTTON_COLOR]", style.adButtonBackColor);
            templateOutput = templateOutput.replace("[@AD_BUTTON_TEXT_COLOR]", style.adButtonTextColor);
            templateOutput = templateOutput.replace("[@ECARD_BUTTON_COLOR]", style.endCardButtonBackColor);
            templateOutput = templateOutput.replace("[@ECARD_BUTTON_TEXT_COLOR]", style.endCardButtonTextColor);
            templateOutput = templateOutput.replace("[@ECARD_BACK_COLOR]", style.endCardBackColor);
            templateOutput = templateOutput.replace("[@AD_BACK_COLOR]", style.adBackColor);
            templateOutput = templateOutput.replace("[@AD_TITLE_COLOR]", style.adTitleColor);
            templateOutput = templateOutput.replace("[@AD_DESC_COLOR]", style.adDescColor);
            // Flags go into the template as the strings "1" and "0".
            templateOutput = templateOutput.replace("[@SHOW_END_CARD]", showEndCard() ? "1" : "0");
            templateOutput = templateOutput.replace("[@SHOW_END_CARD_DETAILS]", showEndCardDetails() ? "1" : "0");
            // Screen size is measured in pixels and converted to dp before it is written into the
            // template.
            Point screenSize = AASUtil.getScreenDims(context);
            templateOutput = templateOutput.replace("[@SCREEN_WIDTH]", AASUtil.convertPxToDp(context, screenSize.x) + "");
            templateOutput = templateOutput.replace("[@SCREEN_HEIGHT]", AASUtil.convertPxToDp(context, screenSize.y) + "");
            // assign
            media.htmlData = templateOutput;
        } else {
            Log.w("AASLOG", "Couldn't convert to the HTML. (Potential reason) Ad data is not suitable for any template ..! (" + mTemplateName + ")");
        }
    }

    // Reads mAdSize with length(), so the size must be non-null here. A missing or one-character
    // media type gives type, optional size and "_no_image", e.g. "banner_mpu_no_image". An mpu
    // image with template "media" gives "banner_mpu_no_text"; a video interstitial "rewarded"; an
    // image rewarded "rewarded_image"; an mpu video banner uses the template value. Other image or
    // video ads get type plus optional size, e.g. "banner_mpu". VAST gives type plus "_vast", and
    // any other media type returns "".
    private String decideTemplateName() {
        String templateName = "";
        if (media == null || media.type == null || media.type.length() <= 1) {
            templateName = type + (mAdSize.length() > 0 ? "_" + mAdSize : "") + "_no_image";
        } else if (media.type.equals("image") || media.type.equals("video")) {
            if (mAdSize.length() > 0 && mAdSize.equals("mpu") && media.type.equals("image") && "media".equals(template)) {
                templateName = "banner_mpu_no_text";
            } else if (media.type.equals("video") && type.equals("interstitial")) {
                templateName = "rewarded";
            } else if (media.type.equals("image") && type.equals("rewarded")) {
                templateName = "rewarded_image";
            } else {
                if (type.equals("banner") && mAdSize.length() > 0 && mAdSize.equals("mpu") && media.type.equals("video")) {
                    if ("mpu".equals(template)) {
                        templateName = "banner_mpu_video";
                    } else if ("media".equals(template)) {
                        templateName = "banner_mpu_video_no_text";
                    }
                } else {
                    // suggest a name
                    templateName = type + (mAdSize.length() > 0 ? "_" + mAdSize : "");
                }
            }
        } else if (media.type.equals("vast")) {
            templateName = type + "_vast";
        }
        return templateName;
    }

    // parcelable

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        // Lets Android rebuild the object through the private Parcel constructor.
        public AASAdLoadResult createFromParcel(Parcel in) {
            return new AASAdLoadResult(in);
        }

        public AASAdLoadResult[] newArray(int size) {
            return new AASAdLoadResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    // Must write fields in the same order the Parcel constructor reads them, with booleans as 1 or
    // 0.
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(this.callBackIdentifier);
        // META
        out.writeString(this.type);

        // Content
        out.writeString(this.privacyURL);
        out.writeString(this.ctaURL);
        out.writeString(this.ctaText);
        out.writeString(this.impTrackingId);
        out.writeString(this.thirdPartyImpURL);
        out.writeInt(this.muted ? 1 : 0);
        out.writeInt(this.autoPlay ? 1 : 0);
        out.writeString(this.title);
        out.writeString(this.desc);
        out.writeString(this.iconURL);
        out.writeInt(this.skippableAt);
        out.writeString(this.rvEndCardImageURL);
        out.writeInt(this.mediaButtonEnabled ? 1 : 0);
        // Media and style are written as nested parcelables; the reading side supplies each
        // class's own loader.
        out.writeParcelable(this.media, flags);

        out.writeParcelable(this.style, flags);

        out.writeString(this.mAdSize);
        out.writeInt(this.mIsVideoAd ? 1 : 0);

        out.writeString(this.template);
        out.writeString(this.mTemplateName);
        out.writeString(this.adID);
        out.writeInt(this.stickyRate);
    }
}
