/*
 * Empties and hides the gift view and clears its tag and animation, but only when the given
 * animation exists and has not yet started. Once the animation has started, this runnable changes
 * nothing.
 */
package app.broadcast.gifts;

import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

public class HideAfterAnimationRunnable implements Runnable {
    public final GiftPanel.ChatGiftTarget giftTarget;
    public final TranslateAnimation animation;
    public final RelativeLayout view;

    public HideAfterAnimationRunnable(GiftPanel.ChatGiftTarget giftTarget, TranslateAnimation animation, RelativeLayout layout) {
        this.giftTarget = giftTarget;
        this.animation = animation;
        this.view = layout;
    }

    @Override
    public void run() {
        if (this.animation != null && !this.animation.hasStarted()) {
            this.view.removeAllViews();
            this.view.setVisibility(8);
            this.view.clearAnimation();
            this.view.setTag((Object) null);
        }
    }}
