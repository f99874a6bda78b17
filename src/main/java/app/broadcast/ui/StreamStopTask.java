/*
 * Runnable that stops the controller's session. Any exception is reported with the true flag
 * instead of being thrown.
 */
package app.broadcast.ui;

import app.support.CrashReporter;

public class StreamStopTask implements Runnable{

    private final LiveStreamController controller;

    public StreamStopTask(LiveStreamController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        try {
            // The session is read when run, so the controller's session at that moment is stopped.
            controller.session.stop();
        }catch (Exception e){
            CrashReporter.instance.report(e, true);
        }
    }

}
