/*
 * Posts the broadcast's foreground notification from a worker thread once the owner's avatar
 * bitmap is ready. It reads the service, activity and session from the ImageChangeListener that
 * created it, and reports failures instead of throwing them.
 */
package com.mobile.eris.broadcast;

import android.graphics.Bitmap;

import app.support.CrashReporter;

public class ForegroundRunnable implements Runnable {


    public final ImageChangeListener outer;
    public final Bitmap bitmap;

    @Override
    public void run() {
        try {
            ImageChangeListener listener = outer;
            BroadcasterService service = listener.service;
            service.startForeground(101, service.buildNotification(listener.activity, listener.session, bitmap));
        } catch (Exception error) {
            CrashReporter.instance.report(error, true);
        }
    }

    public ForegroundRunnable(ImageChangeListener outer, Bitmap bitmap) {
        this.outer = outer;
        this.bitmap = bitmap;
    }
}
