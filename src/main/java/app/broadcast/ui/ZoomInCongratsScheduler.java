/*
 * Listener on the word game image's zoom-out. It shows the wrapper when the zoom-out starts, and
 * when it ends it queues the zoom-in that leads to removal. With an extra view, it first plays the
 * congratulation Lottie animation in the container, repeated three times, and stretches the hold
 * from 3000 to 5000 ms.
 */
package app.broadcast.ui;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.erra.dating.app.R;

import java.util.ArrayList;
import java.util.List;

import app.api.mapper.LottieOverlayManager;
import app.image.ImageLoader;

public class ZoomInCongratsScheduler implements Animation.AnimationListener {
    public final ZoomOutThenInTask task;

    public ZoomInCongratsScheduler(ZoomOutThenInTask task) {
        this.task = task;
    }

    @Override
    public void onAnimationStart(Animation var1) {
        this.task.wrapper.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation arg0) {
        // The zoom-in carries CongratsRemoveViewOnEnd, which removes the wrapper and calls the
        // callback.
        Animation animation2 = AnimationUtils.loadAnimation(this.task.effects.activity, R.anim.live_stream_start_animation_zoom_in);
        animation2.setAnimationListener(new CongratsRemoveViewOnEnd(this));
        int delay = 3000;
        if (this.task.extraView != null) {
            Bitmap bm = ImageLoader.drawableToBitmap(this.task.effects.activity.getResources().getDrawable(R.drawable.icon_favorited));

            List<Bitmap> images = new ArrayList<Bitmap>();
            images.add(bm);

            LottieOverlayManager.AnimationConfig config = new LottieOverlayManager.AnimationConfig();
            config.activity = this.task.effects.activity;
            config.container = this.task.container;
            config.animationName = "congratulation.zip";
            config.repeatCount = 3;

            LottieOverlayManager.instance.showAnimation(config);
            delay = 5000;
        }

        // new Handler() uses the calling thread's looper, which is the UI thread for view
        // animation callbacks.
        new Handler().postDelayed(new CongratsStartAnimationTask(this, animation2), delay);
    }

    @Override
    public void onAnimationRepeat(Animation var1) {

    }
}
