package app.support;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time helpers. Dates are entered and shown as "d/M/yyyy", the text the date picker produces;
 * relative times ("5 minutes ago") come from android.text.format.DateUtils.
 */
public class DateUtils {

    public static Locale locale = Locale.getDefault();

    private static final String DATE_FORMAT = "d/M/yyyy";

    public static Long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    public static Timestamp toTimestamp(Long millis) {
        return millis == null ? null : new Timestamp(millis);
    }

    public static Date toDate(long millis) {
        return new Date(millis);
    }

    /** The time in ms, or null for no date. */
    public static Long toMillis(Date date) {
        return date == null ? null : date.getTime();
    }

    /** Now moved by the given number of days (negative for the past). */
    public static Timestamp daysFromNow(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return new Timestamp(calendar.getTimeInMillis());
    }

    /** Now moved by the given number of years (negative for the past). */
    public static Timestamp yearsFromNow(int years) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, years);
        return new Timestamp(calendar.getTimeInMillis());
    }

    /** Reads a "d/M/yyyy" date; null when the text is not one. */
    public static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(DATE_FORMAT, locale).parse(text);
        } catch (ParseException e) {
            CrashReporter.instance.report(e, false);
            return null;
        }
    }

    /** The date as "d/M/yyyy"; empty for no date. */
    public static String formatDate(Date date) {
        return date == null ? "" : new SimpleDateFormat(DATE_FORMAT, locale).format(date);
    }

    /** The date and time as "d/M/yyyy HH:mm"; empty for no date. */
    public static String formatDateTime(Date date) {
        return date == null ? "" : new SimpleDateFormat(DATE_FORMAT + " HH:mm", locale).format(date);
    }

    /** The time of day as "HH:mm"; empty for no date. */
    public static String format(Date date) {
        return date == null ? "" : new SimpleDateFormat("HH:mm", locale).format(date);
    }

    /** The time relative to now, e.g. "5 minutes ago"; empty for no date. */
    public static String formatRelative(Date date) {
        return date == null ? "" : formatElapsed(date.getTime());
    }

    public static String formatElapsed(Long millis) {
        if (millis == null) return "";
        return android.text.format.DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(),
                android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /** The later of the two times, relative to now. */
    public static String formatLatestTime(Date first, Date second) {
        if (first == null) return formatRelative(second);
        if (second == null || first.after(second)) return formatRelative(first);
        return formatRelative(second);
    }
}
