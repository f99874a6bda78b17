/*
 * Last step of the ZoomOutStarter chain: when the zoom-in ends, the view is removed from its
 * layout through removeViewSafely. Errors are reported as non-fatal.
 */
package app.broadcast.ui;

import android.view.animation.Animation;

import app.support.CrashReporter;

public class RemoveViewOnEnd implements Animation.AnimationListener {
    public final ZoomInScheduler scheduler;

    public RemoveViewOnEnd(ZoomInScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            this.scheduler.starter.effects.removeViewSafely(this.scheduler.starter.layout, this.scheduler.starter.view);
        } catch (Exception e) {
            CrashReporter.instance.report(e, false);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
