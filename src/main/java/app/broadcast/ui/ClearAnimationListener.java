/*
 * When the watched animation ends, empties the given layout of all children, hides it with GONE,
 * clears its animation and resets its tag to null. The start and repeat callbacks do nothing.
 */
package app.broadcast.ui;

import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import java.util.Objects;

public class ClearAnimationListener implements Animation.AnimationListener {
    
    public final RelativeLayout layout;
    public final BroadcastScreen owner;
    
    public ClearAnimationListener(BroadcastScreen owner, RelativeLayout layout) {
        this.owner = owner;
        this.layout = layout;
    }
    
    @Override
    public void onAnimationStart(Animation animation) {
    }
    
    @Override
    public void onAnimationEnd(Animation animation) {
        BroadcastScreen panel = this.owner;
        RelativeLayout target = this.layout;
        Objects.requireNonNull(panel);
        target.removeAllViews();
        target.setVisibility(View.GONE);
        target.clearAnimation();
        target.setTag(null);
    }
    
    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
