package app.support;

import android.content.Context;

/**
 * Default handler for uncaught exceptions: reports the exception as fatal, then hands it to the
 * handler that was the default before the first CrashHandler, which ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public Context context;
    public Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        this.context = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Each activity installs a new handler; all of them hand over to the same original one.
        this.previous = current instanceof CrashHandler ? ((CrashHandler) current).previous : current;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        CrashReporter.report(throwable, true);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
