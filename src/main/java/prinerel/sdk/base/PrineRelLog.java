package prinerel.sdk.base;

import android.util.Log;

public class PrineRelLog {
    private static final String TAG = "PRINERELLOG";

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    /**
     * With withStackTrace the exception's stack trace is logged too, otherwise only its message.
     */
    public static void e(String message, Exception e, boolean withStackTrace) {
        if (withStackTrace)
            Log.e(TAG, message, e);
        else
            Log.e(TAG, message + (e != null ? e.getMessage() : ""));
    }
}
