/*
 * Runnable that clears a layout, but only while its animation exists and has not started yet.
 */
package app.broadcast.ui;

import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

public class RemoveViewTask implements Runnable {

    private final TranslateAnimation animation;
    private final RelativeLayout layout;
    private final BroadcastScreen owner;

    public RemoveViewTask(BroadcastScreen owner, TranslateAnimation animation, RelativeLayout layout) {
        this.owner = owner;
        this.animation = animation;
        this.layout = layout;
    }


    @Override
    public void run() {
        // If the animation is null or has already started, the layout is left alone.
        if (animation != null && !animation.hasStarted()) {
            // The steps empty the layout, hide it with GONE, drop its pending animation, and null
            // its tag, leaving it blank for reuse.
            layout.removeAllViews();
            layout.setVisibility(android.view.View.GONE);
            layout.clearAnimation();
            layout.setTag(null);
        }
    }

}
