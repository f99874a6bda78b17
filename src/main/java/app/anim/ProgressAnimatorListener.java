/*
 * Animator listener that sets a circular progress bar to a fixed target value when the animation
 * ends, so the bar finishes exactly on that value whatever the last update step was.
 */
package app.anim;

import android.animation.Animator;

import com.mobile.eris.custom.CircularProgressBar;

import app.account.ui.ProgressListener;

import java.util.Objects;

public class ProgressAnimatorListener implements Animator.AnimatorListener {

    public final int progress;
    public final CircularProgressBar progressBar;
    public final CircularProgressBar.OnProgressListener listener;
    
    public ProgressAnimatorListener(CircularProgressBar progressBar, int progress, CircularProgressBar.OnProgressListener listener) {
        this.progressBar = progressBar;
        this.progress = progress;
        this.listener = listener;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        progressBar.setProgress(progress);
        // The listener is only cast and null-checked here; a listener that is not a
        // ProgressListener makes the cast throw ClassCastException.
        if(listener != null) {
            Objects.requireNonNull((ProgressListener) listener);
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
        if(listener != null) {
            Objects.requireNonNull((ProgressListener) listener);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
