/*
 * Entry point of the word game image chain: run starts the zoom-out on the wrapper with
 * ZoomInCongratsScheduler as its listener. That listener holds the wrapper for 3 s, or for 5 s
 * with a congratulation animation when extraView is set, then zooms it in. CongratsRemoveViewOnEnd
 * then removes it from container and calls callback.
 */
package app.broadcast.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.erra.dating.app.R;

import app.api.mapper.ResultCallback;
import app.support.CrashReporter;

public class ZoomOutThenInTask implements Runnable {
    public final BroadcastEffects effects;
    public final RelativeLayout wrapper;
    public final RelativeLayout container;
    public final ResultCallback callback;
    /**
     * Only whether this is null matters here: a non-null view turns on the congratulation
     * animation.
     */
    public final View extraView;

    public ZoomOutThenInTask(BroadcastEffects effects, RelativeLayout wrapper, RelativeLayout container, ResultCallback callback, View extraView) {
        this.effects = effects;
        this.wrapper = wrapper;
        this.container = container;
        this.callback = callback;
        this.extraView = extraView;
    }

    @Override
    public void run() {
        try {
            Animation animation = AnimationUtils.loadAnimation(this.effects.activity, R.anim.live_stream_start_animation_zoom_out);
            animation.setAnimationListener(new ZoomInCongratsScheduler(this));
            this.wrapper.startAnimation(animation);
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }
}
