/*
 * On each run, asks the main activity's web socket to connect with delay, passing true and null.
 * TaskScheduler runs it first after refreshDelay and then every 20 seconds, and failures are
 * reported rather than thrown.
 */
package app.api.mapper;

import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.SessionManager;

import java.util.TimerTask;

public class ConnectionRefreshTask extends TimerTask {

    public final TaskScheduler controller;

    public ConnectionRefreshTask(TaskScheduler controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        try {
            SessionManager.getInstance().activity.getWebSocket().connectWithDelay(true, null);
            DateUtils.currentTimeMillis();
        }
        catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
    }
}
