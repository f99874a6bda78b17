/*
 * Starts the prepared zoom-in on the view once ZoomInScheduler's 3000 ms delay has passed.
 * RemoveViewOnEnd is already the animation's listener.
 */
package app.broadcast.ui;

import android.view.animation.Animation;

import app.support.CrashReporter;

public class StartAnimationTask implements Runnable {
    public final Animation animation;
    public final ZoomInScheduler scheduler;

    public StartAnimationTask(ZoomInScheduler scheduler, Animation animation) {
        this.scheduler = scheduler;
        this.animation = animation;
    }

    @Override
    public void run() {
        try {
            this.scheduler.starter.view.startAnimation(this.animation);
        } catch (Exception e) {
            CrashReporter.instance.report(e, false);
        }
    }
}
