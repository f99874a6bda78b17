/*
 * Runnable that plays the slide-in and slide-out animation of one gift row. The row starts hidden
 * past the left edge and slides in to a small left margin. If a diamond amount was given, the
 * balance text then zooms into view. After a three-second hold the row slides back out to the
 * left. It then frees the row's images and detaches the row from its parent. Any failure in the
 * outer setup is reported with the true flag, and any failure in the final cleanup with the false
 * flag.
 */
package app.broadcast.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.image.LayoutUtils;
import app.model.ChatItem;
import app.support.CrashReporter;

import com.erra.dating.app.R;

import pl.droidsonroids.gif.GifImageView;

public class GiftAnimationTask implements Runnable {

    private final BroadcastEffects effects;
    private final RelativeLayout layout;
    private final GifImageView gifView;
    private final ImageView icon;
    private final ChatItem chatItem;
    /**
     * The value of diamonds is never read. Only whether it is null decides if the balance text is
     * shown.
     */
    private final Integer diamonds;
    private final TextView balanceText;

    public GiftAnimationTask(BroadcastEffects effects, RelativeLayout layout, Integer diamonds, TextView balanceText, ChatItem chatItem, GifImageView gifView, ImageView icon) {
        this.effects = effects;
        this.layout = layout;
        this.diamonds = diamonds;
        this.balanceText = balanceText;
        this.chatItem = chatItem;
        this.gifView = gifView;
        this.icon = icon;
    }

    @Override
    public void run() {
        try {
            // A negative measured width places the row just left of the screen edge, so it is
            // fully hidden before it is made visible. The row must already be measured, or the
            // width is 0 and the row appears in place.
            layout.setX(-layout.getMeasuredWidth());
            layout.setVisibility(android.view.View.VISIBLE);
            // The x target is 10 dp turned into pixels, so the row stops 10 dp in from the left
            // edge (30 px at a density of 3).
            ObjectAnimator yAnim = ObjectAnimator.ofFloat(layout, "x", LayoutUtils.dpToPx(effects.activity, 10));
            yAnim.setDuration(500);
            yAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (diamonds != null) {
                        balanceText.setVisibility(android.view.View.VISIBLE);
                        Animation anim = AnimationUtils.loadAnimation(effects.activity, R.anim.live_stream_gift_diamond_zoom_out);
                        balanceText.startAnimation(anim);
                    }
                    // The no-argument Handler posts to the looper of the thread running this
                    // callback, so the hold and the exit run on that thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The exit target is read again from the measured width, so the row
                            // leaves completely even if its size changed during the hold.
                            ObjectAnimator yAnim = ObjectAnimator.ofFloat(layout, "x", -layout.getMeasuredWidth());
                            yAnim.setDuration(500);
                            yAnim.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    try {
                                        // Images are released before the row is removed, keyed by
                                        // the chat item's id together with the gif and icon views.
                                        effects.releaseImages(chatItem.itemId, gifView, icon);
                                        // The row is removed only when its parent is a
                                        // RelativeLayout. Otherwise it stays attached but is left
                                        // past the left edge.
                                        if (layout.getParent() != null && layout.getParent() instanceof RelativeLayout)
                                            effects.removeViewSafely((RelativeLayout) layout.getParent(), layout);
                                    }catch (Exception e){
                                        CrashReporter.instance.report(e, false);
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });
                            yAnim.start();
                        }
                    }, 3000);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            yAnim.start();
        }catch (Exception e){
            CrashReporter.instance.report(e, true);
        }
    }

}
