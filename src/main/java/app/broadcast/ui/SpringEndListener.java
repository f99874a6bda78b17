/*
 * Shared end listener of the two spring animations in SpringMoveTask. It waits until both axes
 * have ended and then posts RemoveAfterSpringTask.
 */
package app.broadcast.ui;

import android.os.Handler;

import androidx.dynamicanimation.animation.DynamicAnimation;

import app.support.CrashReporter;

public class SpringEndListener implements DynamicAnimation.OnAnimationEndListener {
    public final SpringMoveTask task;

    public SpringEndListener(SpringMoveTask task) {
        this.task = task;
    }

    @Override
    public void onAnimationEnd(DynamicAnimation dynamicAnimation, boolean b, float value, float velocity) {
        // Locking on the view serialises the two axis callbacks around the tag check.
        synchronized(this.task.view) {
            try {
                // the first finished axis marks the view, the second one finishes the move
                if (this.task.view.getTag() == null) {
                    this.task.view.setTag("removed");
                } else if ("removed".equals(this.task.view.getTag())){
                    // postDelayed reads delay as milliseconds, and null gives 1 ms.
                    long seconds = this.task.delay == null ? 1l : this.task.delay.longValue();
                    new Handler().postDelayed(new RemoveAfterSpringTask(this), seconds);
                }
            } catch (Exception e) {
                CrashReporter.instance.report(e, true);
            }
        }
    }
}
