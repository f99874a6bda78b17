/*
 * Listener on ZoomOutStarter's zoom-out. The view becomes visible as the zoom-out begins. When it
 * ends, the zoom-in, carrying RemoveViewOnEnd, is posted to start after a fixed 3000 ms hold.
 */
package app.broadcast.ui;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.erra.dating.app.R;

public class ZoomInScheduler implements Animation.AnimationListener {
    public final ZoomOutStarter starter;

    public ZoomInScheduler(ZoomOutStarter starter) {
        this.starter = starter;
    }

    @Override
    public void onAnimationStart(Animation var1) {
        this.starter.view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation arg0) {
        Animation animation2 = AnimationUtils.loadAnimation(this.starter.effects.activity, R.anim.live_stream_start_animation_zoom_in);
        animation2.setAnimationListener(new RemoveViewOnEnd(this));
        new Handler().postDelayed(new StartAnimationTask(this, animation2), 3000);
    }

    @Override
    public void onAnimationRepeat(Animation var1) {

    }
}
