/*
 * Shows or hides the owner's loading image according to the visible flag given at construction.
 * Runs as a posted task, does nothing when the image is null, and reports any failure.
 */
package app.broadcast.ui;

import android.view.View;
import android.widget.ImageView;

import app.support.CrashReporter;

public class SetVisibilityTask implements Runnable {
    
    public final LiveStreamController owner;
    public final boolean visible;
    
    public SetVisibilityTask(LiveStreamController owner, boolean visible) {
        this.owner = owner;
        this.visible = visible;
    }
    
    @Override
    public void run() {
        try {
            ImageView loadingImage = owner.loadingImage;
            if (loadingImage != null) {
                // GONE is used instead of INVISIBLE, so a hidden image takes no layout space.
                loadingImage.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, false);
        }
    }
    
}
