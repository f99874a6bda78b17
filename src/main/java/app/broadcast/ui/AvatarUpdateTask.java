/*
 * Background step of the avatar flow: it stores the bitmap on the controller, then asks for the
 * broadcaster service to be restarted with the avatar in place.
 */
package app.broadcast.ui;

import android.graphics.Bitmap;

import app.support.CrashReporter;

public class AvatarUpdateTask implements Runnable {

    public final AvatarLoadCallback owner;
    public final Bitmap bitmap;

    @Override
    public void run() {
        try {
            // The avatar is set before the restart, so it is already on the controller when the
            // service is started. Failures are reported rather than thrown, because nothing waits
            // on this thread.
            owner.owner.avatar = bitmap;
            BroadcastServiceController.startBroadcastService(owner.owner, owner.context);
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    public AvatarUpdateTask(AvatarLoadCallback callback, Bitmap bitmap) {
        this.owner = callback;
        this.bitmap = bitmap;
    }
}
