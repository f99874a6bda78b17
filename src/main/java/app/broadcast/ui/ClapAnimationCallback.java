/*
 * Animates an image from the bottom of the screen up to a point near the left edge, then turns it
 * into a clap badge with a Lottie clapping animation beside it. Once the image has loaded,
 * onImageReady adds it to the container and hands a completion callback to the owner's
 * animateMove. When the move succeeds, earlier badges in the shared views list are shifted apart
 * vertically. A new badge layout is then built at the end point and appended to that list. The
 * animation listener removes the badge from both the container and the list when the animation
 * finishes or fails.
 */
package app.broadcast.ui;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.erra.dating.app.R;
import com.mobile.eris.custom.ImageViewObserver;

import java.util.List;

import app.api.mapper.ResultCallback;
import app.api.mapper.LottieOverlayManager;
import app.api.mapper.LottieOverlayManager;
import app.image.LayoutUtils;
import app.support.CrashReporter;

public class ClapAnimationCallback implements ImageViewObserver.ImageReadyListener {
    public final BroadcastEffects owner;
    public final RelativeLayout container;
    public final ImageViewObserver imageObserver;
    public final int size;
    public final int baseY;
    public final ResultCallback callback;
    /**
     * List shared with the caller that holds the badge layouts now on screen. Each badge is added
     * here when created and removed when its animation ends, so the list's size drives the
     * spreading below.
     */
    public final List views;

    /**
     * {@inheritDoc}
     *
     * @see
     * com.mobile.eris.custom.ImageViewObserver.ImageReadyListener
     * #onImageReady(android.graphics.Bitmap)
     */
    public void onImageReady(final Bitmap bitmap) {
        // A null bitmap means nothing is added or animated, and the outer callback is never
        // called.
        if (bitmap != null) {
            try {
                // Index 0 puts the moving image beneath the container's other children.
                container.addView(imageObserver, 0);
                final Point screenSize = LayoutUtils
                        .getScreenSize(owner.activity);
                Point start = new Point();
                // The move starts at the bottom edge, a quarter of the spare width in. On a 1080
                // px wide screen with size 200, that is x = 220 and y = screen height.
                start.x = (screenSize.x - size) / 4;
                start.y = screenSize.y;
                Point end = new Point();
                end.x = LayoutUtils.dpToPx(owner.activity, 5);
                // The end point is 5 dp from the left, with the image's centre 10 dp above baseY.
                // With baseY 900, size 200 and 10 dp = 30 px, end.y = 900 - 100 - 30 = 770.
                end.y = baseY - size / 2
                        - LayoutUtils.dpToPx(owner.activity, 10);

                ResultCallback animationCallback = new ResultCallback() {

                    @Override
                    public void onSuccesfull(Object... results) {
                        try {
                            // Without an outer callback, the moved image is left where it landed
                            // and no badge is built.
                            if (callback == null) {
                                return;
                            }
                            // The image must leave its current parent before it can be added to
                            // the new badge layout, because an Android view can have only one
                            // parent.
                            if (imageObserver.getParent() != null)
                                ((RelativeLayout) imageObserver.getParent())
                                        .removeView(imageObserver);
                            int mvDistance = 0;
                            if (views.size() > 0) {
                                try {
                                    // With size 200, mvDistance is 300, so badges 0, 1, 2 and 3
                                    // land at end.y - 300, end.y + 300, end.y - 600 and end.y +
                                    // 600. This leaves the end point free for the new badge.
                                    mvDistance = (int) Math
                                            .round(size * 1.5D);
                                    // spread existing views alternately above and below the end point
                                    for (int i = 0; i < views.size(); i++) {
                                        View view = (View) views.get(i);
                                        if ((i + 1) % 2 == 1)
                                            view.setY(end.y - mvDistance
                                                    * (((i + 1 - 1) / 2) + 1));
                                        else
                                            view.setY(end.y + mvDistance
                                                    * (((i + 1 - 2) / 2) + 1));
                                    }
                                } catch (Exception ex) {
                                    // If shifting fails, the error is reported and no new badge is
                                    // shown.
                                    CrashReporter.instance.report(ex,
                                            true);
                                    return;
                                }
                            }
                            try {
                                final LinearLayout layout = new LinearLayout(
                                        owner.activity);
                                layout.setTag(R.layout.broadcast_wordgame_view,
                                        "wordgame");
                                layout.setGravity(Gravity.CENTER);
                                imageObserver.setVisibility(View.VISIBLE);
                                // Offsets left over from the flight are reset, so the image sits
                                // at the origin of its new LinearLayout parent.
                                imageObserver.setX(0);
                                imageObserver.setY(0);

                                layout.addView(imageObserver);

                                FrameLayout clapContainer = new FrameLayout(
                                        owner.activity);
                                // The clap area is 1.3 times the image size, e.g. 260 by 260 px
                                // for size 200, and the same numbers are passed to the animation
                                // config.
                                int width = (int) Math.round(size * 1.3D);
                                int height = (int) Math.round(size * 1.3D);
                                LinearLayout.LayoutParams clapParams = new LinearLayout.LayoutParams(
                                        width, height);
                                clapContainer.setLayoutParams(clapParams);
                                // The margin is set on the params object already attached to
                                // clapContainer, so it still applies when the view is laid out.
                                clapParams.bottomMargin = LayoutUtils
                                        .dpToPx(owner.activity,
                                                4);
                                layout.addView(clapContainer);
                                container.addView(layout);

                                RelativeLayout.LayoutParams advLayout = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                                advLayout.setLayoutDirection(1);
                                layout.setLayoutParams(advLayout);
                                layout.setX(end.x);
                                layout.setY(end.y);

                                // Appending to the shared list lets the next clap shift this badge
                                // out of the way.
                                views.add(layout);

                                LottieOverlayManager.AnimationConfig config = new LottieOverlayManager.AnimationConfig();
                                config.activity = owner.activity;
                                config.container = clapContainer;
                                config.animationName = "clapping_hands.zip";
                                config.width = width;
                                config.height = height;
                                // These settings decide how long the clap plays, and so how long
                                // the badge stays, since the listener removes it at the end.
                                config.repeatCount = 25;
                                config.speed = 2.5f;

                                // Success and failure both remove the badge from the container and
                                // from the shared list, so no badge outlives its animation. Only
                                // the success path wraps the removal in a try.
                                config.listener = new ResultCallback() {

                                    @Override
                                    public void onSuccesfull(Object... args) {
                                        try {
                                            owner.removeViewSafely(container, layout);
                                            views.remove(layout);
                                        } catch (Exception ex) {
                                            CrashReporter.instance.report(
                                                    ex, true);
                                        }
                                    }

                                    @Override
                                    public void onFailed(Object... args) {
                                        owner.removeViewSafely(container, layout);
                                        views.remove(layout);
                                    }
                                };
                                LottieOverlayManager.instance.showAnimation(
                                        config);
                                // The outer callback is told of success as soon as the animation
                                // starts, not when the badge goes away.
                                callback.onSuccesfull();
                            } catch (Exception ex) {
                                CrashReporter.instance.report(ex, true);
                            }

                        } catch (Exception e) {
                            CrashReporter.instance.report(e, true);
                        }
                    }

                    @Override
                    public void onFailed(Object... args) {
                        // A failed move is only forwarded to the outer callback, if there is one.
                        if (callback != null) {
                            callback.onFailed();
                        }
                    }
                };
                // This callback is notified when the move from start to end finishes.
                owner
                        .animateMove(
                                imageObserver, start, end, 0.0f,
                                animationCallback, null, true);
            } catch (Exception ex) {
                CrashReporter.instance.report(ex, true);
            }
        }
    }

    public ClapAnimationCallback(BroadcastEffects effects,
            RelativeLayout container, ImageViewObserver imageViewObserver,
            int size, int baseY,
            ResultCallback callback, List views) {
        this.owner = effects;
        this.container = container;
        this.imageObserver = imageViewObserver;
        this.size = size;
        this.baseY = baseY;
        this.callback = callback;
        this.views = views;
    }
}
