package app.broadcast.ui;

import androidx.appcompat.app.AlertDialog;

import java.util.Timer;
import java.util.TimerTask;

import app.support.CrashReporter;
import app.support.DateUtils;

public class TimeoutTask extends TimerTask {

    /** Dialog to dismiss. */
    public final AlertDialog dialog;
    /** Parent. */
    public final BroadcastScreen host;
    /** Timer to cancel. */
    public final Timer timer;

    public TimeoutTask(final BroadcastScreen host, final Timer timer,
            final AlertDialog dialog) {
        this.host = host;
        this.timer = timer;
        this.dialog = dialog;
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        try {
            // Acts only once more than 1500 ms have passed since the seek bar was let go. While
            // lastSeekTime is null (not yet let go, or being dragged) the timer keeps firing.
            if (host.lastSeekTime != null
                    && DateUtils.currentTimeMillis()
                            - host.lastSeekTime > 1500L) {
                // if elapsed time up cancel timer !
                timer.cancel();

                // The timer is cancelled even when the dismissal is skipped because the activity
                // is finishing or paused.
                if (dialog != null && !host.activity.isFinishing()
                        && !host.activity.paused)
                    dialog.dismiss();
            }
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }
}
