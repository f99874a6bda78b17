/*
 * Final step of the delayed zoom chain: when the zoom-in animation ends, the popup view is removed
 * from its layout on the main looper.
 */
package app.broadcast.ui;

import android.view.animation.Animation;

public class DelayedRemoveViewOnEnd implements Animation.AnimationListener {
    public final DelayedZoomInScheduler scheduler;

    public DelayedRemoveViewOnEnd(DelayedZoomInScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        this.scheduler.starter.effects.removeViewSafely(this.scheduler.starter.layout, this.scheduler.starter.view);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
