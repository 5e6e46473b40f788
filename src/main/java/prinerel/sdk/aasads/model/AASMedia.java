/*
 * Holds an ad's media as three strings read from JSON, any of which may be null, and carries them
 * through a Parcel.
 */
package prinerel.sdk.aasads.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * An ad's media: its type (image, video, vast, html or html_converted), its url, and the HTML that
 * the web view shows.
 */
public class AASMedia implements Parcelable {
    public String type;
    public String url;
    public String htmlData;

    public AASMedia(JSONObject data) {
        // A null JSON object leaves all three fields null.
        if (data == null) return;
        // A null fallback makes a missing key give null rather than an empty string.
        type = data.optString("type", null);
        url = data.optString("url", null);
        htmlData = data.optString("htmlData", null);
    }

    /**
     * Reads type, url and htmlData in the same order that writeToParcel writes them.
     */
    private AASMedia(Parcel in) {
        type = in.readString();
        url = in.readString();
        htmlData = in.readString();
    }

    public static final Parcelable.Creator<AASMedia> CREATOR = new Parcelable.Creator<AASMedia>() {
        public AASMedia createFromParcel(Parcel in) {
            return new AASMedia(in);
        }

        public AASMedia[] newArray(int size) {
            return new AASMedia[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type);
        out.writeString(url);
        out.writeString(htmlData);
    }
}
