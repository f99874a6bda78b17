package app.support;

import android.util.Log;

/**
 * Reports caught exceptions. A report is written to the log, as an error when fatal is true and as
 * a warning otherwise. Reporting never throws.
 */
public class CrashReporter {

    private static final String TAG = "CrashReporter";

    public static CrashReporter instance = new CrashReporter();

    /** The same reporter under the name some callers use. */
    public static CrashReporter reporter = instance;

    public static CrashReporter getInstance() {
        return instance;
    }

    /** Reports the exception; fatal marks an error that broke the action the caller was running. */
    public static void report(Throwable th, boolean fatal) {
        try {
            if (fatal) {
                Log.e(TAG, String.valueOf(th), th);
            } else {
                Log.w(TAG, String.valueOf(th), th);
            }
        } catch (Throwable ignored) {
            // a failed report is dropped
        }
    }

    public static void reportError(Throwable th) {
        report(th, true);
    }

    /** Reports the exception as non-fatal. */
    public static void log(Throwable th) {
        report(th, false);
    }
}
