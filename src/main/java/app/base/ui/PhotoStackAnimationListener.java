/*
 * Animation listener that completes a card swipe in the photo stack once the animation ends. In
 * order, it tags the animated view as "selected", brings it to the front, commits the swipe and
 * refreshes the bottom layout; start and repeat events are ignored.
 */
package app.base.ui;

import android.view.View;
import android.view.animation.Animation;

import com.mobile.eris.activity.PhotoStackActivity;

public class PhotoStackAnimationListener implements Animation.AnimationListener {

    public final PhotoStackActivity activity;
    public final View view;

    public PhotoStackAnimationListener(PhotoStackActivity fragment, View view) {
        activity = fragment;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            view.setTag("selected");
            this.activity.bringCardToFront(view, false);
            activity.commitSwipe(true);
            activity.updateBottomLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

}
