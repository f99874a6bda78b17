/*
 * Moves a gift GIF off screen once its entry animation ends, then hands cleanup back to the
 * broadcast effects. When the entry animator finishes, a Handler waits 5000 ms and then builds a
 * one-second exit animation. Its direction depends on giftType and the vertical flag. When the
 * exit ends, removal of the view is posted to the main looper, and the effects object releases
 * players and images. The view's layout params are read only when the exit starts, so the view's
 * size at that moment sets how far it travels.
 */
package app.broadcast.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import pl.droidsonroids.gif.GifImageView;

import app.support.CrashReporter;

public class GiftAnimationListener implements Animator.AnimatorListener {
    public final boolean vertical;
    public final GifImageView gifView;
    /**
     * Read only for "giflc" gifts, where its x plus the view width is the exit target.
     */
    public final Point startPoint;
    public final RelativeLayout container;
    public final BroadcastEffects callback;
    public final String giftType;

    public GiftAnimationListener(
        BroadcastEffects callback,
        String giftType,
        boolean vertical,
        GifImageView gifView,
        Point startPoint,
        RelativeLayout container
    ) {
        this.callback = callback;
        this.giftType = giftType;
        this.vertical = vertical;
        this.gifView = gifView;
        this.startPoint = startPoint;
        this.container = container;
    }

    @Override
    public void onAnimationStart(Animator animation) {}

    @Override
    public void onAnimationEnd(Animator animation) {
        // The no-argument Handler binds to the looper of the thread delivering the animator
        // callback, so that thread must have a looper or this line throws.
        Handler newHandler = new Handler();
        newHandler.postDelayed(
            new Runnable() {
                @Override
                public void run() {
                    try {
                        ObjectAnimator endAnimation = null;
                        // "giftc" is checked before the vertical flag, so it always exits upward
                        // by its own height, whatever the orientation.
                        if ("giftc".equals(giftType)) {
                            endAnimation =
                                ObjectAnimator.ofFloat(
                                    gifView,
                                    "y",
                                    -gifView.getLayoutParams().height
                                );
                        } else if (vertical) {
                            endAnimation =
                                ObjectAnimator.ofFloat(
                                    gifView,
                                    "y",
                                    -gifView.getLayoutParams().height
                                );
                        } else if ("giflc".equals(giftType)) {
                            // Example: startPoint.x 100 and width 200 give an exit target of x
                            // 300.
                            float fromDistance = startPoint.x + gifView.getLayoutParams().width;
                            endAnimation = ObjectAnimator.ofFloat(gifView, "x", fromDistance);
                        } else if ("gifrc".equals(giftType)) {
                            // Example: width 200 moves the view's left edge to x -200, so the
                            // whole view ends past the left edge.
                            float fromDistance = -gifView.getLayoutParams().width;
                            endAnimation = ObjectAnimator.ofFloat(gifView, "x", fromDistance);
                        } else {
                            // Any other type gets no exit animation, so the view stays in the
                            // container and nothing is released.
                            return;
                        }

                        endAnimation.setDuration(1000);
                        endAnimation.addListener(
                            new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {}

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Removal is posted to the main looper, but releasePlayers and
                                    // releaseImages run at once below, so they finish before the
                                    // view is actually removed.
                                    new Handler(Looper.getMainLooper())
                                        .post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    callback.removeViewSafely(container, gifView);
                                                }
                                            }
                                        );
                                    callback.releasePlayers();
                                    callback.releaseImages(null, gifView);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {}

                                @Override
                                public void onAnimationRepeat(Animator animation) {}
                            }
                        );
                        endAnimation.start();
                    } catch (Exception e) {
                        // A failure while building or starting the exit is only reported, which
                        // leaves the GIF where it is.
                        CrashReporter.instance.report(e, true);
                    }
                }
            },
            5000
        );
    }

    @Override
    public void onAnimationCancel(Animator animation) {}

    @Override
    public void onAnimationRepeat(Animator animation) {}
}
