/*
 * Starts the prepared zoom-in animation on the wrapper. ZoomInCongratsScheduler posts this task
 * with a 3 or 5 second delay, and CongratsRemoveViewOnEnd is already attached as the animation's
 * listener.
 */
package app.broadcast.ui;

import android.view.animation.Animation;

import app.support.CrashReporter;

public class CongratsStartAnimationTask implements Runnable {
    public final Animation animation;
    public final ZoomInCongratsScheduler scheduler;

    public CongratsStartAnimationTask(ZoomInCongratsScheduler scheduler, Animation animation) {
        this.scheduler = scheduler;
        this.animation = animation;
    }

    @Override
    public void run() {
        try {
            this.scheduler.task.wrapper.startAnimation(this.animation);
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }
}
