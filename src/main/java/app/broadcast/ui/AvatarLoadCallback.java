/*
 * Receives a loaded avatar bitmap from an ImageViewObserver and hands it to a new background
 * thread, which stores it on the controller and restarts the broadcaster service.
 */
package app.broadcast.ui;

import android.content.Context;
import android.graphics.Bitmap;

import com.mobile.eris.custom.ImageViewObserver;

public class AvatarLoadCallback implements ImageViewObserver.ImageChangeListener {

    public final BroadcastServiceController owner;
    public final Context context;

    @Override
    public void onImageChanged(Bitmap bitmap) {
        // Every image change starts a thread of its own, so the service restart in
        // AvatarUpdateTask runs off the thread that delivered the bitmap.
        new Thread(new AvatarUpdateTask(AvatarLoadCallback.this, bitmap)).start();
    }

    public AvatarLoadCallback(BroadcastServiceController controller, Context context) {
        this.owner = controller;
        this.context = context;
    }
}
