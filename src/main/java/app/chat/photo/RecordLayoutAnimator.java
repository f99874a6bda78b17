/*
 * Animates the chat container's right margin and, when the value reaches 0, swaps the record
 * controls back to the chat controls.
 */
package app.chat.photo;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.LinearLayout;

import com.erra.dating.app.R;

public class RecordLayoutAnimator implements ValueAnimator.AnimatorUpdateListener {
    public final int topMargin;
    public final LinearLayout.LayoutParams rightParams, topParams;
    public final ChatInputController owner;

    public RecordLayoutAnimator(ChatInputController v, LinearLayout.LayoutParams p, LinearLayout.LayoutParams pTop, int tm){
        this.owner = v;
        this.rightParams = p;
        this.topParams = pTop;
        this.topMargin = tm;
    }

    public void onAnimationUpdate(ValueAnimator animation) {
        Integer value = (Integer) animation.getAnimatedValue();
        // The same params object is mutated and reapplied each frame; setLayoutParams is what
        // makes the view lay out again.
        rightParams.rightMargin = (int) value;
        owner.chatContainerLayout.setLayoutParams(rightParams);
        // Runs once at the end of an animation toward 0: shows the chat items, hides the record
        // items, restores the record icon, clears its tint and puts back the saved top margin.
        if(value == 0){
            owner.rootView.findViewById(R.id.chat_items_layout).setVisibility(View.VISIBLE);
            owner.rootView.findViewById(R.id.record_items_layout).setVisibility(View.GONE);
            owner.recordButton.setImageResource(R.drawable.icon_recording);
            owner.recordButton.setColorFilter(0);
            topParams.topMargin = topMargin;
            owner.recordButton.setLayoutParams(topParams);
        }
    }
}
