/*
 * Gives screen measures from the display metrics and reads HTML templates bundled on the
 * classpath.
 */
package prinerel.sdk.aasads.core;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class AASUtil {
    private static final String TEMPLATES = "/prinerel/sdk/aasads/templates/";

    /**
     * The screen's size in pixels.
     */
    public static Point getScreenDims(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static int convertPxToDp(Context context, int px) {
        // Divides by the display density and rounds; 1080 px at density 2.625 is 411.43, which
        // rounds to 411 dp.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * The shipped HTML template of that name, or null when there is none.
     */
    public static String getLocalHtmlFile(String name) {
        // The name abc reads /prinerel/sdk/aasads/templates/abc.html; the stream is closed on
        // every path.
        try (InputStream in = AASUtil.class.getResourceAsStream(TEMPLATES + name + ".html")) {
            if (in == null)
                return null;
            ByteArrayOutputStream html = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read gives -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; )
                html.write(buffer, 0, n);
            return new String(html.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A read failure returns null, just as a missing template does.
            return null;
        }
    }
}
