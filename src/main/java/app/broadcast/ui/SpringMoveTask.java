/*
 * Springs a view from startPoint to endPoint with one SpringAnimation per axis on its translation,
 * both low-bouncy with very low stiffness. The two animations share one SpringEndListener, which
 * acts only once both have ended, then waits for delay and runs RemoveAfterSpringTask to remove
 * the view and call callback. BroadcastEffects.animateMove posts this task after placing the view
 * at the start.
 */
package app.broadcast.ui;

import android.graphics.Point;
import android.util.TypedValue;
import android.view.View;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import app.api.mapper.ResultCallback;
import app.support.CrashReporter;

public class SpringMoveTask implements Runnable {
    public final BroadcastEffects effects;
    /**
     * Starting speed in dp per second, applied to both axes.
     */
    public final float velocity;
    public final View view;
    public final Long delay;
    public final boolean removeOnEnd;
    public final ResultCallback callback;
    public final Point endPoint;
    public final Point startPoint;

    public SpringMoveTask(BroadcastEffects effects, float velocity, View view, Long waitMillis, boolean removeAtEnd, ResultCallback callback, Point endPoint, Point startPoint) {
        this.effects = effects;
        this.velocity = velocity;
        this.view = view;
        this.delay = waitMillis;
        this.removeOnEnd = removeAtEnd;
        this.callback = callback;
        this.endPoint = endPoint;
        this.startPoint = startPoint;
    }

    @Override
    public void run() {
        try {
            // Converts dp/s to px/s using the display density. Example: 100 at density 3 gives
            // 300. A velocity of 0 starts the view from rest.
            float pixelsPerSecond = (float)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, this.velocity,
                    this.effects.activity.getResources().getDisplayMetrics());

            SpringAnimation.OnAnimationEndListener listener = new SpringEndListener(this);

            // anim_y drives TRANSLATION_X and anim_x drives TRANSLATION_Y. Each axis settles on
            // its own schedule, so the two end events arrive separately.
            SpringAnimation anim_y = new SpringAnimation(view,
                    DynamicAnimation.TRANSLATION_X, this.endPoint.x);
            anim_y.getSpring().setDampingRatio(SpringForce.DAMPING_RATIO_LOW_BOUNCY);
            anim_y.getSpring().setStiffness(SpringForce.STIFFNESS_VERY_LOW);

            SpringAnimation anim_x = new SpringAnimation(view,
                    DynamicAnimation.TRANSLATION_Y, this.endPoint.y);
            anim_x.getSpring().setDampingRatio(SpringForce.DAMPING_RATIO_LOW_BOUNCY);
            anim_x.getSpring().setStiffness(SpringForce.STIFFNESS_VERY_LOW);

            // The listener is attached before either animation starts, so no end event can be
            // missed.
            anim_y.addEndListener(listener);
            anim_x.addEndListener(listener);

            anim_y.setStartValue(this.startPoint.x);
            anim_y.setStartVelocity(Math.round(pixelsPerSecond));
            anim_y.start();

            anim_x.setStartValue(this.startPoint.y);
            anim_x.setStartVelocity(Math.round(pixelsPerSecond));
            anim_x.start();
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }
}
