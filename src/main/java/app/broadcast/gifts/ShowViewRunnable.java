/*
 * Shows the gift view by sliding it up into place over 300 ms. The view is tagged "showing" until
 * the slide ends, when the tag is cleared.
 */
package app.broadcast.gifts;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

public class ShowViewRunnable implements Runnable {
    public final RelativeLayout view;

    public ShowViewRunnable(GiftPanel.ChatGiftTarget giftTarget, RelativeLayout layout) {
        this.view = layout;
    }

    @Override
    public void run() {
        this.view.requestLayout();
        this.view.setVisibility(0);
        this.view.setTag("showing");
        // The slide starts one view-height below the final position; a view 200 px tall begins 200
        // px lower and ends at offset 0.
        TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f, (float) this.view.getHeight(), 0.0f);
        anim.setDuration(300);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ShowViewRunnable.this.view.clearAnimation();
                ShowViewRunnable.this.view.setTag((Object) null);
            }
        });
        this.view.startAnimation(anim);

        // The empty click listener makes the view clickable, so taps on it are consumed instead of
        // reaching the views behind it.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }}
