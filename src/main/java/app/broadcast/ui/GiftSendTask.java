/*
 * Shows an animated gift over a broadcast screen through a chain of steps. run hops to the UI
 * thread, GiftLoadTask plays the gift sound and starts loading the GIF into a hidden view, and
 * GiftLoadCallback adds and sizes that view once the drawable is ready. GiftAnimationTask, posted
 * to the view, then picks the motion from animationType. Each step holds the one before it, so
 * later steps reach the host, URL and type through loadCallback.loadTask.sendTask. Failures while
 * loading or adding the view are caught and sent to the crash reporter.
 */
package app.broadcast.ui;

import android.animation.ObjectAnimator;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.erra.dating.app.R;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;

import pl.droidsonroids.gif.GifImageView;

import app.facemask.drawing.FaceMaskGraphic;
import app.image.ImageLoader;
import app.image.LayoutUtils;
import app.support.CrashReporter;
import app.support.SessionManager;

public class GiftSendTask implements Runnable {

    public final BroadcastEffects host;
    public final String giftId;
    public final String gifUrl;
    public final Long userId;
    public final String animationType;

    public GiftSendTask(BroadcastEffects parent, String giftId, Long userId, String gifUrl, String animationType) {
        this.host = parent;
        this.giftId = giftId;
        this.userId = userId;
        this.gifUrl = gifUrl;
        this.animationType = animationType;
    }

    /**
     * All view work is deferred to runOnUiThread on the host's activity, so this may be called
     * from any thread.
     */
    @Override
    public void run() {
        host.activity.runOnUiThread(new GiftSendTask.GiftLoadTask(this));
    }

    /**
     * Runs on the UI thread and starts the GIF load; the callback it passes keeps this task, the
     * target layout and the new view together.
     */
    public static class GiftLoadTask implements Runnable {

        public final GiftSendTask sendTask;
        public GiftLoadTask(GiftSendTask sendTask) {
            this.sendTask = sendTask;
        }

        @Override
        public void run() {

            try {

                // The sound is played only when a gift id is given.
                if (sendTask.giftId != null) {
                    sendTask.host.playGiftSound(sendTask.userId, sendTask.giftId, true, false);
                }

                RelativeLayout rootLayout = (RelativeLayout) sendTask.host.activity.findViewById(R.id.broadcast_gif_animation_view);
                // The view is created hidden so nothing shows before the animation starts, and it
                // is not added to broadcast_gif_animation_view until the GIF has loaded.
                GifImageView view = new GifImageView(sendTask.host.activity);
                view.setVisibility(View.GONE);
                SessionManager.getInstance().activity.appManager.requestHelper.gifLoader.loadGif(sendTask.gifUrl, view, new GiftSendTask.GiftLoadCallback(this, rootLayout, view));

            } catch (Exception e) {
                CrashReporter.instance.report(e, true);
            }
        }
    }

    public static class GiftLoadCallback implements ImageLoader.DrawableCallback {

        public final GiftSendTask.GiftLoadTask loadTask;
        public final GifImageView view;
        public final RelativeLayout layout;

        public GiftLoadCallback(GiftSendTask.GiftLoadTask loadTask, RelativeLayout layout, GifImageView view) {
            this.loadTask = loadTask;
            this.layout = layout;
            this.view = view;
        }

        @Override
        public void onDrawableReady(Drawable drawable) {

            try {

                // The view is attached and sized from the drawable's intrinsic size and the
                // animation type before any motion is set. Posting the animation to the view
                // starts it on a later pass of the UI thread rather than inside this callback.
                layout.addView(view);
                BroadcastEffects.sizeGiftView(loadTask.sendTask.host, view, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), loadTask.sendTask.animationType);
                view.post(new GiftSendTask.GiftAnimationTask(this, drawable));

            } catch (Exception e) {
                CrashReporter.instance.report(e, false);
            }
        }
    }

    public static class GiftAnimationTask implements Runnable {

        public final GiftSendTask.GiftLoadCallback loadCallback;
        public final Drawable drawable;

        public GiftAnimationTask(GiftSendTask.GiftLoadCallback loadCallback, Drawable drawable) {
            this.loadCallback = loadCallback;
            this.drawable = drawable;
        }

        @Override
        public void run() {

            // Types starting with "gifcc" zoom in place. The zoom-in's LoopAnimationListener is
            // given the zoom-out animation, and the zoom-out's OverlayAnimationListener receives
            // the layout and the view.
            if (loadCallback.loadTask.sendTask.animationType.startsWith("gifcc")) {
                String animationPrefix = loadCallback.loadTask.sendTask.animationType;
                GiftSendTask sendTask = loadCallback.loadTask.sendTask;
                BroadcastEffects host = sendTask.host;
                final GifImageView view = loadCallback.view;
                final RelativeLayout layout = loadCallback.layout;

                Animation animZoomIn = AnimationUtils.loadAnimation(host.activity, R.anim.live_stream_gift_zoom_in);
                Animation animZoomOut = AnimationUtils.loadAnimation(host.activity, R.anim.live_stream_gift_zoom_out);
                LoopAnimationListener looinTask = new LoopAnimationListener(host, view, animZoomOut);
                animZoomOut.setAnimationListener(new OverlayAnimationListener(host, layout, view));
                animZoomIn.setAnimationListener(looinTask);
                view.setVisibility(View.VISIBLE);
                view.startAnimation(animZoomIn);
                return;
            }

            String animationPrefix = loadCallback.loadTask.sendTask.animationType;
            GiftSendTask sendTask = loadCallback.loadTask.sendTask;
            BroadcastEffects host = sendTask.host;
            final GifImageView view = loadCallback.view;
            final RelativeLayout layout = loadCallback.layout;
            Point size = LayoutUtils.getScreenSize(view.getContext());
            // Types starting with "face" slide like "giftc" and are also centred horizontally.
            boolean qmoji = (animationPrefix != null) && animationPrefix.startsWith("face");
            ObjectAnimator animation = null;
            if ("giftc".equals(animationPrefix) || qmoji) {
                // Slides down from just above the top edge to the vertical centre. With a 1920 px
                // screen and a 400 px view, it moves from y = -400 to 1920 / 2 - 200 = 760.
                animation = ObjectAnimator.ofFloat(view, "y", size.y / 2 - view.getLayoutParams().height / 2);
                view.setY(-view.getLayoutParams().height);
                if (qmoji) {
                    view.setX(size.x / 2 - view.getLayoutParams().width / 2);
                    if (host.activity instanceof LiveVideoBroadcastActivity) {
                        // The face gift also moves onto the faces the live screen's face filter
                        // tracks, over the mask put on (if any); once it has left, the mask shows again.
                        final StickerEffect sticker = new StickerEffect(host.activity, drawable, animationPrefix);
                        BroadcastScreen screen = ((LiveVideoBroadcastActivity) host.activity).screen;
                        screen.applyFaceMask(screen.faceFilterManager == null ? null : screen.faceFilterManager.overlay.maskName, new BroadcastEffects.BroadcastEffectsCallback() {
                            @Override
                            public void draw(Canvas canvas, FaceMaskGraphic graphic) {
                                if (!sticker.draw(canvas, graphic)) graphic.overlay.setCallBack(null);
                            }
                        });
                    }
                }

            } else if ("giflc".equals(animationPrefix)) {
                // Starts one view width off the left edge and slides right to the horizontal
                // centre.
                animation = ObjectAnimator.ofFloat(view, "x", size.x / 2 - view.getLayoutParams().width / 2);
                view.setX(-view.getLayoutParams().width);

            }else if("gifrc".equals(animationPrefix)){
                // Starts one view width beyond the right edge and slides left to the horizontal
                // centre.
                animation = ObjectAnimator.ofFloat(view, "x", size.x / 2 - view.getLayoutParams().width / 2);
                view.setX(size.x + view.getLayoutParams().width);
            }

            // not a valid type
            if (animation == null) {
                return;
            }

            // Each slide lasts 1000 ms. The view becomes visible only after its start position is
            // set, so it never shows at its old spot.
            animation.setDuration(1000);
            animation.addListener(new GiftAnimationListener(host, animationPrefix, qmoji, view, size, layout));
            view.setVisibility(View.VISIBLE);
            animation.start();
        }
    }
}
