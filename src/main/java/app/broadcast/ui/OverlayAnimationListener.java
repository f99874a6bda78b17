/*
 * Cleans up a one-shot overlay effect when its animation ends. It removes the GIF view from its
 * container, then releases the effect's players and the image held by that view.
 */
package app.broadcast.ui;

import android.view.animation.Animation;
import android.widget.RelativeLayout;

import pl.droidsonroids.gif.GifImageView;

public class OverlayAnimationListener implements Animation.AnimationListener {
    public final GifImageView gifView;
    public final RelativeLayout container;
    public final BroadcastEffects overlay;

    public OverlayAnimationListener(BroadcastEffects broadcastEffects, RelativeLayout container1, GifImageView gifView1) {
        overlay = broadcastEffects;
        container = container1;
        gifView = gifView1;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        overlay.removeViewSafely(container, gifView);
        overlay.releasePlayers();
        overlay.releaseImages(null, gifView);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
