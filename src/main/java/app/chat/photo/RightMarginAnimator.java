/*
 * Moves the mic button by setting its right margin to each animated value and reapplying the
 * layout params, which are mutated in place.
 */
package app.chat.photo;

import android.animation.ValueAnimator;
import android.widget.RelativeLayout;

public class RightMarginAnimator implements ValueAnimator.AnimatorUpdateListener {
    public final RelativeLayout.LayoutParams params;
    public final ChatInputController owner;

    public RightMarginAnimator(ChatInputController v, RelativeLayout.LayoutParams p ){
        this.owner = v;
        this.params = p;
    }

    public void onAnimationUpdate(ValueAnimator animation) {
        Integer value = (Integer) animation.getAnimatedValue();
        params.rightMargin = (int) value;
        owner.micButton.setLayoutParams(params);
    }
}
