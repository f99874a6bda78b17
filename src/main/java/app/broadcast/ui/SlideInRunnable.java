/*
 * Starts the result-status slide posted by RouletteDialog.showResult: the status view jumps just
 * past the parent's left edge and moves to the centre in 500 ms. SlideStartListener then hides the
 * other two views, waits, and hands off to SlideRunnable for the exit.
 */
package app.broadcast.ui;

import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.support.CrashReporter;

public class SlideInRunnable implements Runnable {

    public final TextView slideView;
    public final View toggleViewA;
    public final View toggleViewB;

    public SlideInRunnable(RouletteDialog owner, TextView slideView, View toggleViewA, View toggleViewB) {
        this.slideView = slideView;
        this.toggleViewA = toggleViewA;
        this.toggleViewB = toggleViewB;
    }

    @Override
    public void run() {
        try {
            // The parent must be a RelativeLayout; a failed cast is reported, not thrown.
            RelativeLayout parent = (RelativeLayout) slideView.getParent();
            int left = parent.getMeasuredWidth();
            slideView.setX(-slideView.getMeasuredWidth());
            // Example: parent 1000 px and view 200 px give a start at x -200 and an end at 400;
            // the parent width is passed on as the exit target.
            ObjectAnimator rightToLeftAnimation = ObjectAnimator.ofFloat(slideView, "x", left / 2 - slideView.getMeasuredWidth() / 2);
            rightToLeftAnimation.setDuration(500);
            rightToLeftAnimation.addListener(new SlideStartListener(this, left));
            rightToLeftAnimation.start();
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }
}
