package app.support;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mobile.eris.misc.ApplicationExt;

import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.api.mapper.ActivityStack;
import app.image.HtmlImageGetter;
import app.model.Account;

/**
 * String resources and text helpers. Resource texts are read through the top activity of
 * ActivityStack, or through the application while no activity is there.
 */
public class StringUtils {

    /** Emoji and pictographic symbols. */
    public static Pattern emojiPattern = Pattern.compile("[\\x{1F000}-\\x{1FAFF}\\x{2600}-\\x{27BF}\\x{2B00}-\\x{2BFF}]");

    /** Links to jpeg images. */
    public static Pattern jpegPattern = Pattern.compile("[^'\"\\s]+\\.jpe?g", Pattern.CASE_INSENSITIVE);

    //region Resources
    /** The context resource texts are read from: the top activity, else the application. */
    private static Context context() {
        Context context = ActivityStack.instance.getTopActivity();
        return context != null ? context : ApplicationExt.getInstance();
    }

    public static String getString(int resId) {
        return context().getString(resId);
    }

    /** The resource text with its format arguments filled in; with no arguments, the text as is. */
    public static String getString(int resId, Object... args) {
        return args.length == 0 ? context().getString(resId) : context().getString(resId, args);
    }

    public static String getString(Context context, int resId) {
        return context.getString(resId);
    }

    public static String formatString(Context context, int resId, Object arg) {
        return context.getString(resId, arg);
    }
    //endregion

    //region Checks
    /** True for null, an empty text, collection, map or array, and JSON null. */
    public static boolean isEmpty(Object value) {
        if (value == null || value == JSONObject.NULL) return true;
        if (value instanceof CharSequence) return ((CharSequence) value).length() == 0;
        if (value instanceof Collection) return ((Collection<?>) value).isEmpty();
        if (value instanceof Map) return ((Map<?, ?>) value).isEmpty();
        if (value instanceof Object[]) return ((Object[]) value).length == 0;
        return false;
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /** True for null or a text of whitespace only. */
    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().trim().length() == 0;
    }

    public static boolean hasText(String text) {
        return !isBlank(text);
    }

    public static boolean isEmptyUri(Uri uri) {
        return uri == null || isEmpty(uri.toString());
    }

    /** True for null and JSON null. */
    public static boolean isNullValue(Object value) {
        return value == null || value == JSONObject.NULL;
    }

    /** True for a non-empty text of digits, with an optional leading minus. */
    public static boolean isNumeric(String text) {
        return text != null && text.matches("-?\\d+");
    }

    public static boolean isLottieUrl(String url) {
        return url != null && url.toLowerCase().contains(".json");
    }

    public static boolean isLocalFile(String path) {
        return path != null && (path.startsWith("/") || path.startsWith("file:"));
    }

    public static boolean isImageUrl(String url) {
        return url != null && url.startsWith("http");
    }
    //endregion

    //region Cleaning
    /** A value read from JSON: null and the text "null" give null. */
    public static String sanitize(String value) {
        if (value == null || "null".equals(value)) return null;
        return value;
    }

    public static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    public static String toStringValue(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /** Cuts the text to max characters, adding "..." when dots is set and the text was cut. */
    public static String truncate(String text, int max, boolean dots) {
        if (text == null || text.length() <= max) return text;
        return dots ? text.substring(0, max) + "..." : text.substring(0, max);
    }

    public static String truncate(String text, int max) {
        return truncate(text, max, false);
    }

    /** Hidden texts stay as they are: no decoding is done here. */
    public static String decryptString(String text) {
        return text;
    }

    /** Hidden texts stay as they are: no decoding is done here. */
    public static String lookup(String text) {
        return text;
    }
    //endregion

    //region Names and numbers
    /** "name, age"; for the current user (self) only the name. */
    public static String formatName(String name, Integer age, boolean self) {
        if (self || age == null) return name;
        return name + ", " + age;
    }

    /** The number with grouping separators of the default locale, e.g. 12,500. */
    public static String formatNumber(Number number) {
        return number == null ? "" : NumberFormat.getIntegerInstance().format(number);
    }

    /** A count in short form: 950, 1.2K, 3.4M. */
    public static String formatCount(Integer count) {
        if (count == null) return "0";
        if (count < 1000) return String.valueOf(count);
        if (count < 1000000) return String.format(java.util.Locale.US, "%.1fK", count / 1000.0);
        return String.format(java.util.Locale.US, "%.1fM", count / 1000000.0);
    }

    /** The number in a price text, e.g. "$4.99" or "4,99 €" gives "4.99". */
    public static String normalizeNumber(String text) {
        Matcher m = Pattern.compile("\\d+(?:[.,]\\d+)?").matcher(text);
        return m.find() ? m.group().replace(',', '.') : text;
    }

    /** A non-negative hash of the text. */
    public static int hashOf(String text) {
        return Math.abs(text.hashCode() % Integer.MAX_VALUE);
    }
    //endregion

    //region Counting
    /** How often part occurs in text (as plain text). */
    public static int countOccurrences(String text, String part) {
        if (isEmpty(text) || isEmpty(part)) return 0;
        int count = 0;
        for (int i = text.indexOf(part); i != -1; i = text.indexOf(part, i + part.length())) count++;
        return count;
    }

    /** How many entries of the list equal value. */
    public static int countMatches(List<String> list, String value) {
        int count = 0;
        if (list != null) {
            for (String item : list) {
                if (value.equals(item)) count++;
            }
        }
        return count;
    }

    /** Edit distance: the fewest single-character inserts, deletes and changes from a to b. */
    public static int computeLevenshteinDistance(String a, String b) {
        int[] prev = new int[b.length() + 1];
        int[] curr = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) prev[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            curr[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                curr[j] = Math.min(Math.min(curr[j - 1] + 1, prev[j] + 1), prev[j - 1] + cost);
            }
            int[] t = prev;
            prev = curr;
            curr = t;
        }
        return prev[b.length()];
    }
    //endregion

    //region Tag attributes
    /** The value of attribute name in an html tag text, e.g. src in {@code <img src="a.gif">}. */
    public static String getParam(String html, String name) {
        if (html == null) return null;
        Matcher m = Pattern.compile(Pattern.quote(name) + "\\s*=\\s*['\"]([^'\"]*)['\"]").matcher(html);
        return m.find() ? m.group(1) : null;
    }

    /** The attribute as a number; 0 when absent or not a number. */
    public static int getIntParam(String html, String name) {
        String value = getParam(html, name);
        return isNumeric(value) ? Integer.parseInt(value) : 0;
    }

    /** True when the tag gives both m-height and m-width. */
    public static boolean hasDimensions(String html) {
        return getParam(html, "m-height") != null && getParam(html, "m-width") != null;
    }

    /** The aspect parameter of an image link in the message; 1 when it has none. */
    public static int parseAspect(String message) {
        Matcher m = Pattern.compile("[?&]aspect=(\\d+)").matcher(message);
        return m.find() ? Integer.parseInt(m.group(1)) : 1;
    }
    //endregion

    //region Messages
    /** Undoes the socket's quote escaping in each message text; reverse turns the order around. */
    public static void normalizeAccounts(Account[] items, boolean reverse) {
        if (items == null) return;
        for (Account item : items) {
            if (item != null && item.displayName != null) {
                item.displayName = item.displayName.replace("&apos;", "'");
            }
        }
        if (reverse) {
            for (int i = 0, j = items.length - 1; i < j; i++, j--) {
                Account t = items[i];
                items[i] = items[j];
                items[j] = t;
            }
        }
    }

    public static String getMessagePreview(Account message) {
        return message.displayName == null ? "" : message.displayName;
    }

    public static String toJson(Account account) {
        return new Gson().toJson(account);
    }
    //endregion

    //region Text views
    /** Shows the html text; with images set, its img tags are loaded into the view. */
    public static void setText(TextView view, String html, boolean images) {
        String text = html == null ? "" : html;
        view.setText(images ? Html.fromHtml(text, new HtmlImageGetter(view, 0, 0), null) : Html.fromHtml(text));
    }

    /** Shows the html text with its links clickable. */
    public static void setTextWithLinks(TextView view, String html, boolean images) {
        setText(view, html, images);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** Shows the html text, or hides the view when there is none. */
    public static void setTextOrHide(TextView view, String html, boolean images) {
        if (isEmpty(html)) {
            view.setVisibility(View.GONE);
        } else {
            setText(view, html, images);
            view.setVisibility(View.VISIBLE);
        }
    }
    //endregion
}
