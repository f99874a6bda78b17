/*
 * Second half of the status slide: moves the status view from the centre to x equal to the parent
 * width, past the right edge, in 500 ms, then SlideEndListener restores the other views.
 */
package app.broadcast.ui;

import android.animation.ObjectAnimator;

public class SlideRunnable implements Runnable {

    public final SlideStartListener owner;

    public SlideRunnable(SlideStartListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ObjectAnimator leftToRightAnimation = ObjectAnimator.ofFloat(owner.owner.slideView, "x", owner.parentWidth);
        leftToRightAnimation.setDuration(500);
        leftToRightAnimation.addListener(new SlideEndListener(this));
        leftToRightAnimation.start();
    }
}
