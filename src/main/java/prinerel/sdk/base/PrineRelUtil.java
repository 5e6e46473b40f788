package prinerel.sdk.base;

import android.content.Context;

public class PrineRelUtil {
    private static String appVersion;

    /**
     * The app's version name from PackageManager, or "" when it cannot be read. With useCache the
     * first name read is kept and returned from then on.
     */
    public static String appVersion(Context context, boolean useCache) {
        if (useCache && appVersion != null)
            return appVersion;
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            appVersion = versionName != null ? versionName : "";
        } catch (Exception e) {
            PrineRelLog.w("appVersion could not be read: " + e.getMessage());
            return "";
        }
        return appVersion;
    }
}
