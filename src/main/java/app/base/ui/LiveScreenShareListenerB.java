/*
 * Permission callback for the broadcast screen that, once permission is granted, asks the system
 * for screen capture consent. On API level 21 (LOLLIPOP) and above, it starts the
 * MediaProjectionManager capture intent with request code 20, so onActivityResult can tell this
 * request apart from the one using code 19. On older versions it shows a toast instead, and a
 * denial does nothing.
 */
package app.base.ui;

import android.content.Context;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

import com.mobile.eris.activity.LiveVideoBroadcastActivity;

import app.support.CrashReporter;

public class LiveScreenShareListenerB implements BaseActivity.PermissionCallback {
    public final LiveVideoBroadcastActivity activity;

    public LiveScreenShareListenerB(LiveVideoBroadcastActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGranted() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MediaProjectionManager projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), 20);
            } else {
                activity.showToast("Your android version does not support screen sharing. Please upgrade your android os version to at least 5.0");
            }
        } catch (Throwable ex) {
            activity.showToast(ex.getMessage());
            CrashReporter.instance.report(ex, true);
        }
    }

    @Override
    public void onDenied() {

    }
}
