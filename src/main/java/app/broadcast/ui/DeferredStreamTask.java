/*
 * Runnable that starts the controller's stream from its stored stream URL. Any exception is
 * reported instead of being thrown to whoever runs it.
 */
package app.broadcast.ui;

import app.support.CrashReporter;

public class DeferredStreamTask implements Runnable{

    private final LiveStreamController controller;

    public DeferredStreamTask(LiveStreamController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        try {
            // The URL is read from controller.streamInfo at run time, not when the task is built.
            controller.startStream(controller.streamInfo.url);
        }catch (Exception e){
            CrashReporter.instance.report(e, false);
        }
    }

}
