/*
 * Flies an image view from its current place onto a source view, shrinking or growing it to the
 * source's measured size over 300 ms. It then removes the image from its container and calls the
 * optional callback. With no source, the image is removed at once and the callback is not called.
 */
package app.broadcast.ui;

import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.api.mapper.ResultCallback;
import app.image.LayoutUtils;
import app.support.CrashReporter;

public class FlyToTargetRunnable implements Runnable {
    public final BroadcastEffects owner;
    public final View source;
    public final ImageView target;
    public final RelativeLayout container;
    public final ResultCallback callback;

    /**
     * {@inheritDoc}
     *
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        try {
            if (this.source != null) {
                int[] savedPos = new int[2];
                // The source's on-screen position is the flight target.
                this.source.getLocationOnScreen(savedPos);
                final Point screenSize = LayoutUtils
                        .getScreenSize(owner.activity);
                int BTN_MARGIN = LayoutUtils.dpToPx(owner.activity, 20);
                // Subtracting half the screen size measures the translation from the screen
                // centre, plus a 20 dp margin. On a 1080 x 1920 screen with 20 dp = 60 px and the
                // source at (100, 1500), the result is x = 100 + 60 - 540 = -380 and y = 1500 + 60
                // - 960 = 600.
                float min = savedPos[0] + BTN_MARGIN - screenSize.x / 2;
                float max = savedPos[1] + BTN_MARGIN - screenSize.y / 2;
                // The scale is the ratio of source size to target size. A 120 px wide source and a
                // 480 px wide target give 0.25. The target must already be measured, because a
                // zero width or height makes this float division infinite.
                float scaleX = (float) this.source.getMeasuredWidth()
                        / this.target.getMeasuredWidth();
                float scaleY = (float) this.source.getMeasuredHeight()
                        / this.target.getMeasuredHeight();
                this.target
                        .animate()
                        .translationX(min)
                        .translationY(max)
                        .scaleY(scaleY)
                        .scaleX(scaleX)
                        .setDuration(300L)
                        .withEndAction(new Runnable() {

                            public void run() {
                                try {
                                    // The image leaves the container only after the animation
                                    // ends, and the callback runs after that removal.
                                    owner.removeViewSafely(
                                            container, target);
                                    if (callback != null) {
                                        callback.onSuccesfull();
                                    }
                                } catch (Exception ex1) {
                                    CrashReporter.instance.report(
                                            ex1, true);
                                }
                            }
                        });
            } else {
                // Without a source there is nowhere to fly, so the image is dropped and the
                // callback is skipped.
                owner.removeViewSafely(this.container, this.target);
            }
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

    public FlyToTargetRunnable(BroadcastEffects parent,
            View source, ImageView target,
            RelativeLayout container, ResultCallback callback) {
        this.owner = parent;
        this.source = source;
        this.target = target;
        this.container = container;
        this.callback = callback;
    }
}
