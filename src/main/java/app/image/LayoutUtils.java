/*
 * Groups static helpers for dp and pixel conversion, screen size lookups, packing query parameters
 * into an encrypted form, and pulling text between tags or markers. Parsing helpers report
 * exceptions and return null rather than throw.
 */
package app.image;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import app.config.AppSettings;
import app.support.CrashReporter;
import app.support.DesCipher;

public class LayoutUtils {

    /**
     * Divides by display density and rounds; with density 2.75, 100 px gives 36 dp. A null context
     * or missing resources returns the input unchanged.
     */
    public static int pxToDp(Context context, int px) {
        if (context == null || context.getResources() == null) {
            return px;
        }
        return Math.round((((float) px) / context.getResources().getDisplayMetrics().density));
    }

    public static int dpToPx(Context context, int dp) {
        if (context == null || context.getResources() == null) {
            return dp;
        }
        return Math.round((((float) dp) * context.getResources().getDisplayMetrics().density));
    }

    /**
     * Returns (0, 0) for a null context; falls back to the older getWidth and getHeight on
     * platforms lacking Display.getSize.
     */
    public static Point getScreenSize(final Context context) {
        final Point size = new Point();
        if (context != null) {
            final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            final Display display = windowManager.getDefaultDisplay();

            try {
                display.getSize(size);
            } catch (NoSuchMethodError e) {
                size.x = display.getWidth();
                size.y = display.getHeight();
            }
        }
        return size;
    }

    /**
     * Uses the full display size including system bars; in any orientation other than portrait the
     * two axes are swapped. context must not be null.
     */
    public static Point getRealScreenSize(final Context context) {
        final Point size = new Point();
        final int orientation = context.getResources().getConfiguration().orientation;
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        final Point realSize = new Point();
        display.getRealSize(realSize);
        int width = realSize.x;
        int height = realSize.y;
        size.x = orientation == Configuration.ORIENTATION_PORTRAIT ? width : height;
        size.y = orientation == Configuration.ORIENTATION_PORTRAIT ? height : width;
        return size;
    }

    /**
     * Splits on "&". Every pair whose text contains fileId or personId is rejoined and encrypted
     * with AppSettings.label, and the rest follow in clear after "&"; "fileId=5&w=100" becomes the
     * cipher of "fileId=5" plus "&w=100". The character substitutions make the cipher text
     * URL-safe and are reversed by ChatImageDrawable. Any failure prints the trace and returns
     * null.
     */
    public static String encodeParams(String params) {
        try {
            String[] strings = params.split("&");
            StringBuffer sb = new StringBuffer();
            StringBuffer sb2 = new StringBuffer();
            for (String s : strings) {
                if (s.contains("fileId") || s.contains("personId")) {
                    sb.append(s);
                    sb.append("&");
                } else {
                    sb2.append(s);
                    sb2.append("&");
                }
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            String res = sb.toString();
            String res2 = DesCipher.encrypt(res, AppSettings.label);
            res = res2.replace('+', '-').replace('/', '_');
            res = res.replace("%", "%25").replace("\n", "%0A");
            if (sb2.length() > 0) {
                sb2.deleteCharAt(sb2.length() - 1);
                res = res + "&" + sb2.toString();
            }
            return res;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static String extractTag(final String text, String tag) {
        return extractTagFrom(text, tag, 0);
    }

    /**
     * Builds "<tag>" and "</tag>", takes the first opening tag at or after from and the first
     * closing tag after it; "<a>x</a>" with tag "a" gives "x". Returns null if either tag is
     * missing.
     */
    public static String extractTagFrom(final String text, String tag, int from) {
        String result = null;
        try {
            if (text != null) {
                tag = "<" + tag + ">";
                final String closeTag = "</" + tag.substring(1);
                final int o = text.indexOf(tag, from);
                if (o != -1) {
                    final int c = text.indexOf(closeTag, o);
                    if (c != -1) {
                        result = text.substring(o + tag.length(), c);
                    }
                }
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, false);
        }
        return result;
    }

    /**
     * The closing marker inserts "/" after the first character, so "[b]" pairs with "[/b]". A
     * missing closing marker makes substring throw, which is reported and yields null; a missing
     * opening marker also yields null.
     */
    public static String extractBetweenMarkers(final String text, final String marker) {
        if (text == null) {
            return text;
        }
        try {
            final String closeMarker = marker.substring(0, 1) + "/"  + marker.substring(1);
            final int from = text.indexOf(marker);
            if (from != -1) {
                final int to = text.indexOf(closeMarker, from);
                return text.substring(from + marker.length(), to);
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, false);
        }
        return null;
    }
}
