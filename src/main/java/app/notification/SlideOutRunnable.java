/*
 * Slides a view upward out of sight over 500 ms, hides it, then notifies the NotificationQueue
 * callback that it is done.
 */
package app.notification;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;


public class SlideOutRunnable implements Runnable {
    public final View view;
    public final NotificationQueue.Callback callback;

    public SlideOutRunnable(NotificationQueue owner, View nextVideo, NotificationQueue.Callback callback) {
        this.view = nextVideo;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Moves from its own position to minus its height, so a 120 px tall view ends 120 px above
        // its start. Height is read when run, so a view not yet laid out gives 0 and no visible
        // movement.
        TranslateAnimation slideOut = new TranslateAnimation(0, 0, 0, -view.getHeight());
        slideOut.setDuration(500);
        // With fillAfter off the view returns to its place after the animation, but it is set GONE
        // first.
        slideOut.setFillAfter(false);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
                // The callback fires only after the view is GONE, so the caller sees it already
                // removed from layout.
                callback.onComplete();
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(slideOut);
    }
}
