/*
 * Owns the repeating timers that drive background work: badge refresh, socket reconnection, socket
 * queue sending and notification view dispatch. startTimers and stopTimers share the Timer fields,
 * and each task receives this scheduler. stopTimers cancels what exists, disconnects the web
 * socket when a refresh timer was running, and resets the fields to null.
 */
package app.api.mapper;

import app.notification.NotificationQueue;
import app.support.CrashReporter;
import app.support.SessionManager;

import java.util.Timer;

public class TaskScheduler {

    public Timer socketTimer = null;
    public Timer refreshTimer = null;
    public Timer foregroundTimer = null;
    public Timer backgroundTimer = null;
    public Timer viewTimer = null;
    /**
     * First delay of ConnectionRefreshTask in milliseconds; after it, the task repeats every 20
     * seconds.
     */
    public Long refreshDelay = 30000L;

    /**
     * Each timer is created and scheduled when absent, or cancelled when already present
     */
    public void startTimers() {
        // Example of the toggle: from all-null fields, the first call schedules all four tasks; a
        // second call without stopTimers cancels them and leaves the fields null, so nothing runs.
        if (foregroundTimer == null) {
            foregroundTimer = new Timer();
        } else {
            try {
                foregroundTimer.cancel();
                // A cancelled java.util.Timer cannot be scheduled again, so the field is nulled
                // and the schedule below is skipped.
                foregroundTimer = null;
            } catch (Exception e) {
                CrashReporter.instance.report(e, false);
            }
        }
        if(foregroundTimer != null) {
            // First run after six minutes (360000 ms), then every six minutes.
            foregroundTimer.schedule(new ForegroundCheckTask(this), 6 * 60 * 1000, 6 * 60 * 1000);
        }
        if (refreshTimer == null) {
            refreshTimer = new Timer();
        } else {
            try {
                refreshTimer.cancel();
                refreshTimer = null;
            } catch (Exception e) {
                CrashReporter.instance.report(e, false);
            }
        }
        if(refreshTimer != null) {
            // First run after refreshDelay, 30000 ms by default, then every 20000 ms.
            refreshTimer.schedule(new ConnectionRefreshTask(this), refreshDelay, 20000L);
        }
        if (socketTimer == null) {
            socketTimer = new Timer();
        } else {
            try {
                socketTimer.cancel();
                socketTimer = null;
            } catch (Exception e) {
                CrashReporter.instance.report(e, false);
            }
        }
        if(socketTimer != null) {
            // First queue send after 15 seconds, then one every 15 seconds.
            socketTimer.schedule(new SocketQueueTask(this), 15000L, 15000L);
        }
        // Fetched outside the try, so a failure here escapes startTimers while the three timers
        // above are already running.
        NotificationQueue viewQueue = SessionManager.getInstance().activity.appManager.adManager;
        try {
            if (viewTimer == null) {
                viewTimer = new Timer();
            } else {
                try {
                    viewTimer.cancel();
                    viewTimer = null;
                } catch (Exception e) {
                    CrashReporter.instance.report(e, false);
                }
            }
            if(viewTimer != null) {
                // Same 15-second delay and period as the socket queue task; the view queue is
                // handed to the task at scheduling time.
                viewTimer.schedule(new ViewEventDispatchTask(this, viewQueue), 15000L, 15000L);
            }
        }
        catch (Throwable e) {
            CrashReporter.instance.reportError(e);
        }
    }

    public void stopTimers() {
        try {
            if (foregroundTimer != null) {
                foregroundTimer.cancel();
            }
            if (socketTimer != null) {
                socketTimer.cancel();
            }
            if (refreshTimer != null) {
                refreshTimer.cancel();
                // The socket is disconnected only when a refresh timer existed, so a reconnect
                // task cannot reopen it afterwards.
                try {
                    SessionManager.getInstance().activity.getWebSocket().disconnect();
                }
                catch (Throwable e) {
                    CrashReporter.instance.report(e, true);
                }
            }
            if (viewTimer != null) {
                viewTimer.cancel();
            }
        }
        catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
        // The fields are nulled after the try, even when a cancel threw, so the next startTimers
        // creates fresh timers instead of cancelling.
        foregroundTimer = null;
        socketTimer = null;
        refreshTimer = null;
        viewTimer = null;
    }
}
