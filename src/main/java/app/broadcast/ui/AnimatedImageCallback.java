/*
 * Slides a loaded image view from the bottom centre of the screen to a given point once its bitmap
 * arrives. When the bitmap loader reports a bitmap, the callback inserts the observer view into
 * the layout and measures it to find its width. It then hands start and end points, plus the
 * completion callback supplied at construction, to the owner's animateMove.
 */
package app.broadcast.ui;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mobile.eris.custom.ImageViewObserver;

import app.api.mapper.ResultCallback;
import app.image.LayoutUtils;
import app.support.CrashReporter;

public class AnimatedImageCallback implements ImageViewObserver.BitmapCallback {
    public final BroadcastEffects owner;
    public final RelativeLayout layout;
    public final ImageViewObserver observer;
    public final int targetY;
    public final int targetX;
    public final ResultCallback clearAnimationTask1;

    public AnimatedImageCallback(BroadcastEffects owner, RelativeLayout layout, ImageViewObserver observer, int targetX, int targetY, ResultCallback clearAnimationTask1) {
        this.owner = owner;
        this.layout = layout;
        this.observer = observer;
        this.targetX = targetX;
        this.targetY = targetY;
        this.clearAnimationTask1 = clearAnimationTask1;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        // A null bitmap leaves the view out of the layout and starts no animation.
        if (bitmap != null) {
            try {
                // Index 0 places the view first among the layout's children, so later children
                // draw over it; addView throws if the view already has a parent, and that
                // exception is reported below.
                layout.addView(observer, 0);
                // No layout pass has run yet, so measure the view here to get its width.
                int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                observer.measure(ViewGroup.getChildMeasureSpec(unspecified, 0, observer.getLayoutParams().width),
                        ViewGroup.getChildMeasureSpec(unspecified, 0, observer.getLayoutParams().height));
                Point size = LayoutUtils.getScreenSize(owner.activity);
                Point start = new Point();
                // Centres the view horizontally: a 1080-pixel-wide screen and a 200-pixel-wide
                // view give start.x = 440, while start.y equals the screen height, so the move
                // begins at the bottom edge.
                start.x = (size.x - observer.getMeasuredWidth()) / 2;
                start.y = size.y;
                Point end = new Point();
                end.x = targetX;
                end.y = targetY;
                owner.animateMove(observer, start, end, 0.0F, clearAnimationTask1, null, true);
            } catch (Exception e) {
                CrashReporter.report(e, true);
            }
        }
    }
}
