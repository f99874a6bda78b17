/*
 * Entry point of the fixed-hold chain used for the stream-started text: run loads the zoom-out
 * animation, attaches ZoomInScheduler and starts the animation on the view. The view must already
 * be in the layout; it leaves the layout after a 3 s hold and a zoom-in.
 */
package app.broadcast.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.erra.dating.app.R;

import app.support.CrashReporter;

public class ZoomOutStarter implements Runnable {
    public final BroadcastEffects effects;
    public final View view;
    public final RelativeLayout layout;

    public ZoomOutStarter(BroadcastEffects effects, View view, RelativeLayout layout) {
        this.effects = effects;
        this.view = view;
        this.layout = layout;
    }

    @Override
    public void run() {
        try {
            Animation animation = AnimationUtils.loadAnimation(this.effects.activity, R.anim.live_stream_start_animation_zoom_out);
            animation.setAnimationListener(new ZoomInScheduler(this));
            this.view.startAnimation(animation);
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }
}
