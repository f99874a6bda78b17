/*
 * Moves the record button by setting its top margin to each animated value and reapplying the
 * layout params, which are mutated in place.
 */
package app.chat.photo;

import android.animation.ValueAnimator;
import android.widget.LinearLayout;

public class TopMarginAnimator implements ValueAnimator.AnimatorUpdateListener {
    public final LinearLayout.LayoutParams params;
    public final ChatInputController owner;

    public TopMarginAnimator(ChatInputController v, LinearLayout.LayoutParams p ){
        this.owner = v;
        this.params = p;
    }

    public void onAnimationUpdate(ValueAnimator animation) {
        Integer value = (Integer) animation.getAnimatedValue();
        params.topMargin = (int) value;
        owner.recordButton.setLayoutParams(params);
    }
}
