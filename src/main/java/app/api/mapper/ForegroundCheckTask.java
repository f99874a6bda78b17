/*
 * Refreshes the badge counter, passing false, on the main activity's UI thread while the top
 * activity exists and is not paused. TaskScheduler runs it every six minutes, and a run does
 * nothing when the session manager holds no main activity.
 */
package app.api.mapper;

import com.mobile.eris.activity.MainActivity;

import app.base.ui.BaseActivity;
import app.notification.BadgeCounter;
import app.support.CrashReporter;
import app.support.SessionManager;

import java.util.TimerTask;

public class ForegroundCheckTask extends TimerTask {

    public ForegroundCheckTask(TaskScheduler controller) {
    }

    @Override
    public void run() {
        try {
            MainActivity mainActivity = SessionManager.getInstance().activity;
            if (mainActivity != null) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The top activity is read inside the runnable, so the check reflects
                        // whatever is on top when the UI thread actually runs it.
                        BaseActivity activity = ActivityStack.instance.getCurrentActivity();
                        if (activity != null && !activity.isPaused()) {
                            BadgeCounter.instance.refresh(false);
                        }
                    }
                });
            }
        }
        catch (Throwable e) {
            // A throwable escaping a TimerTask would end the java.util.Timer thread and stop this
            // and any later runs.
            CrashReporter.instance.report(e, true);
        }
    }
}
