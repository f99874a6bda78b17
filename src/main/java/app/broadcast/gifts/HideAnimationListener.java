/*
 * When the hide animation ends, empties the gift view and hides it (8 is View.GONE). It also
 * clears the animation and resets the tag to null, the same state ShowViewRunnable leaves after
 * its slide ends.
 */
package app.broadcast.gifts;

import android.view.animation.Animation;
import android.widget.RelativeLayout;

public class HideAnimationListener implements Animation.AnimationListener {
    public final GiftPanel.ChatGiftTarget giftTarget;
    public final RelativeLayout view;

    public HideAnimationListener(GiftPanel.ChatGiftTarget giftTarget, RelativeLayout layout) {
        this.giftTarget = giftTarget;
        this.view = layout;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        this.view.removeAllViews();
        this.view.setVisibility(8);
        this.view.clearAnimation();
        this.view.setTag((Object) null);
    }}
