/*
 * Holds the service, activity and session for a broadcast notification whose avatar loads
 * asynchronously. Each time the observed image changes, it starts a new thread running
 * ForegroundRunnable, which posts the foreground notification again with the new bitmap.
 */
package com.mobile.eris.broadcast;

import android.graphics.Bitmap;

import com.mobile.eris.custom.ImageViewObserver;

import app.base.ui.BaseActivity;
import app.model.Session;

public class ImageChangeListener implements ImageViewObserver.OnImageChangeListener {

    public final BroadcasterService service;
    public final BaseActivity activity;
    public final Session session;

    public ImageChangeListener(BroadcasterService service, BaseActivity activity, Session broadcastSession) {
        this.service = service;
        this.activity = activity;
        this.session = broadcastSession;
    }


    @Override
    public void onImageChanged(Bitmap bitmap) {
        new Thread(new ForegroundRunnable(this, bitmap)).start();
    }
}
