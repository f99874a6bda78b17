/*
 * Animator listener that removes the message view from its layout through the host once an
 * animation finishes; start, cancel and repeat events do nothing.
 */
package app.broadcast.ui;

import android.animation.Animator;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AnimationEndListener implements Animator.AnimatorListener {
    public final BroadcastEffects host;
    public final RelativeLayout layout;
    public final TextView messageView;

    public AnimationEndListener(BroadcastEffects host, RelativeLayout layout, TextView messageView) {
        this.host = host;
        this.layout = layout;
        this.messageView = messageView;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        host.removeViewSafely(layout, messageView);
    }

    /**
     * Nothing is removed here, because Animator.cancel() still delivers onAnimationEnd afterwards,
     * and that call does the removal.
     */
    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
