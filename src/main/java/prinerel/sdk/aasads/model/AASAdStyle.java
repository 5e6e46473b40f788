/*
 * Holds the eight template colours as strings, each taken from the ad's JSON when that key is
 * present, and carries them to the ad's screen as a Parcelable.
 */
package prinerel.sdk.aasads.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The colours the templates are drawn with; each has a default, so a template never gets a null.
 */
public class AASAdStyle implements Parcelable {
    public String adButtonBackColor = "#1E88E5";
    public String adButtonTextColor = "#FFFFFF";
    public String endCardButtonBackColor = "#43A047";
    public String endCardButtonTextColor = "#FFFFFF";
    public String endCardBackColor = "#263238";
    public String adBackColor = "#000000";
    public String adTitleColor = "#FFFFFF";
    public String adDescColor = "#CFD8DC";

    public AASAdStyle(JSONObject data) {
        // A null JSON object keeps all eight defaults.
        if (data == null) return;
        // The current value is the fallback, so {"adBackColor":"#111111"} changes only adBackColor
        // and the other seven keep their defaults.
        adButtonBackColor = data.optString("adButtonBackColor", adButtonBackColor);
        adButtonTextColor = data.optString("adButtonTextColor", adButtonTextColor);
        endCardButtonBackColor = data.optString("endCardButtonBackColor", endCardButtonBackColor);
        endCardButtonTextColor = data.optString("endCardButtonTextColor", endCardButtonTextColor);
        endCardBackColor = data.optString("endCardBackColor", endCardBackColor);
        adBackColor = data.optString("adBackColor", adBackColor);
        adTitleColor = data.optString("adTitleColor", adTitleColor);
        adDescColor = data.optString("adDescColor", adDescColor);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; reordering one side without
     * the other mixes up the colours.
     */
    private AASAdStyle(Parcel in) {
        adButtonBackColor = in.readString();
        adButtonTextColor = in.readString();
        endCardButtonBackColor = in.readString();
        endCardButtonTextColor = in.readString();
        endCardBackColor = in.readString();
        adBackColor = in.readString();
        adTitleColor = in.readString();
        adDescColor = in.readString();
    }

    /**
     * Android rebuilds the style through this CREATOR when it reads the style from a Parcel.
     */
    public static final Parcelable.Creator<AASAdStyle> CREATOR = new Parcelable.Creator<AASAdStyle>() {
        public AASAdStyle createFromParcel(Parcel in) {
            return new AASAdStyle(in);
        }

        public AASAdStyle[] newArray(int size) {
            return new AASAdStyle[size];
        }
    };

    @Override
    public int describeContents() {
        // The style holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in the Parcel constructor.
        out.writeString(adButtonBackColor);
        out.writeString(adButtonTextColor);
        out.writeString(endCardButtonBackColor);
        out.writeString(endCardButtonTextColor);
        out.writeString(endCardBackColor);
        out.writeString(adBackColor);
        out.writeString(adTitleColor);
        out.writeString(adDescColor);
    }
}
