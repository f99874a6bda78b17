/*
 * Listens for the end of the congratulation zoom-in started by CongratsStartAnimationTask. When it
 * ends, the wrapper is removed from its container and, if set, the task's callback is called; any
 * failure is reported.
 */
package app.broadcast.ui;

import android.view.animation.Animation;

import app.support.CrashReporter;

public class CongratsRemoveViewOnEnd implements Animation.AnimationListener {
    public final ZoomInCongratsScheduler scheduler;

    public CongratsRemoveViewOnEnd(ZoomInCongratsScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            // The removal is posted to the main looper, so the callback can run before the wrapper
            // is actually gone.
            this.scheduler.task.effects.removeViewSafely(this.scheduler.task.container, this.scheduler.task.wrapper);
            if (this.scheduler.task.callback != null) {
                this.scheduler.task.callback.onSuccesfull();
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
