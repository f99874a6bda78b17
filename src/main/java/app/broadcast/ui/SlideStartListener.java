/*
 * Links the slide-in to the slide-out: at start the status view becomes visible and the two other
 * views invisible, and at end SlideRunnable runs after a pause. It also carries the parent width
 * used as the exit target.
 */
package app.broadcast.ui;

import android.animation.Animator;
import android.os.Handler;
import android.view.View;

public class SlideStartListener implements Animator.AnimatorListener {

    public final SlideInRunnable owner;
    public final int parentWidth;

    public SlideStartListener(SlideInRunnable owner, int parentWidth) {
        this.owner = owner;
        this.parentWidth = parentWidth;
    }

    @Override
    public void onAnimationStart(Animator animator) {
        owner.slideView.setVisibility(View.VISIBLE);
        owner.toggleViewA.setVisibility(View.INVISIBLE);
        owner.toggleViewB.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        final Handler handler = new Handler();
        // The status stays centred for 1000 ms before it leaves.
        handler.postDelayed(new SlideRunnable(this), 1000);
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }
}
