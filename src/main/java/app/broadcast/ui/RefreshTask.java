/*
 * Runnable that hides the in-progress layout of the settings reached through the stop-playback
 * task's owner, reporting any exception to the crash reporter.
 */
package app.broadcast.ui;

import app.support.CrashReporter;

public class RefreshTask implements Runnable {

    public final LiveStreamController.StopPlaybackTask task;

    public RefreshTask(LiveStreamController.StopPlaybackTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.owner.settings.hideInProgressLayout();
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }
}
