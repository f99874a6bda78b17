/*
 * Entry point of the delayed popup chain: run loads the zoom-out animation, attaches
 * DelayedZoomInScheduler and starts the animation on the view. The view must already be in the
 * layout. delaySeconds sets how long the view stays between zoom-out and zoom-in before
 * DelayedRemoveViewOnEnd removes it.
 */
package app.broadcast.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.erra.dating.app.R;

import app.support.CrashReporter;

public class DelayedZoomOutStarter implements Runnable {
    public final BroadcastEffects effects;
    public final View view;
    public final RelativeLayout layout;
    public final int delaySeconds;

    public DelayedZoomOutStarter(BroadcastEffects effects, View view, RelativeLayout layout, int delaySeconds) {
        this.effects = effects;
        this.view = view;
        this.layout = layout;
        this.delaySeconds = delaySeconds;
    }

    @Override
    public void run() {
        try {
            Animation animation = AnimationUtils.loadAnimation(this.effects.activity, R.anim.live_stream_start_animation_zoom_out);
            animation.setAnimationListener(new DelayedZoomInScheduler(this));
            this.view.startAnimation(animation);
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }
}
