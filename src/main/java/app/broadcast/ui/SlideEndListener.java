/*
 * Last step of the result slide: once the status view has gone out to the right, it hides that
 * view and shows again the two views hidden at the start, reached through SlideRunnable,
 * SlideStartListener and SlideInRunnable.
 */
package app.broadcast.ui;

import android.animation.Animator;
import android.view.View;

public class SlideEndListener implements Animator.AnimatorListener {

    public final SlideRunnable owner;

    public SlideEndListener(SlideRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationStart(Animator animator) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        owner.owner.owner.slideView.setVisibility(View.INVISIBLE);
        owner.owner.owner.toggleViewA.setVisibility(View.VISIBLE);
        owner.owner.owner.toggleViewB.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }
}
