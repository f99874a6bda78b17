/*
 * Replays an animation forever: each time it ends, the view's animation is cleared and the same
 * animation starts again after 5 seconds.
 */
package app.broadcast.ui;

import android.os.Handler;
import android.view.animation.Animation;

import pl.droidsonroids.gif.GifImageView;

public class LoopAnimationListener implements Animation.AnimationListener {
    public final Animation animation;
    public final GifImageView imageView;

    public LoopAnimationListener(BroadcastEffects broadcastEffects, GifImageView gifView, Animation animation) {
        imageView = gifView;
        this.animation = animation;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Clearing first lets startAnimation run the animation again from the beginning.
        imageView.clearAnimation();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                imageView.startAnimation(LoopAnimationListener.this.animation);
            }
        }, 5000);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
