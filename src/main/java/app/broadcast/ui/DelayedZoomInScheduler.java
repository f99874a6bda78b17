/*
 * Listener on the delayed zoom-out. It shows the view when the zoom-out starts, and when the
 * zoom-out ends it prepares the zoom-in with DelayedRemoveViewOnEnd and posts it after
 * delaySeconds.
 */
package app.broadcast.ui;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.erra.dating.app.R;

public class DelayedZoomInScheduler implements Animation.AnimationListener {
    public final DelayedZoomOutStarter starter;

    public DelayedZoomInScheduler(DelayedZoomOutStarter starter) {
        this.starter = starter;
    }

    @Override
    public void onAnimationStart(Animation var1) {
        this.starter.view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation arg0) {
        Animation animation2 = AnimationUtils.loadAnimation(this.starter.effects.activity, R.anim.live_stream_start_animation_zoom_in);
        animation2.setAnimationListener(new DelayedRemoveViewOnEnd(this));
        // delaySeconds is in seconds, so 3 gives a 3000 ms hold. new Handler() uses the looper of
        // the calling thread.
        new Handler().postDelayed(new DelayedStartAnimationTask(this, animation2), this.starter.delaySeconds * 1000);
    }

    @Override
    public void onAnimationRepeat(Animation var1) {

    }
}
