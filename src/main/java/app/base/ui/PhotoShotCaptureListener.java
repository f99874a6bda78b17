/*
 * Click handler that asks the activity's camera to take a picture, passing no shutter or raw
 * callback, so only the activity's picture callback receives the image. Failures such as an
 * unavailable camera go to the crash reporter.
 */
package app.base.ui;

import android.view.View;

import app.support.CrashReporter;

import com.mobile.eris.activity.PhotoShotActivity;

/**
 * Class : PhotoShotCaptureListener.
 */
public class PhotoShotCaptureListener implements View.OnClickListener {
    public final PhotoShotActivity activity;

    public PhotoShotCaptureListener(PhotoShotActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        try {
            activity.camera.takePicture(null, null, activity.pictureCallback);
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }
}
