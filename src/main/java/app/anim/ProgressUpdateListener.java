/*
 * Update listener that copies each animated value to a circular progress bar and mirrors it as a
 * percent title.
 */
package app.anim;

import android.animation.ValueAnimator;
import android.util.Log;

import com.mobile.eris.custom.CircularProgressBar;

import app.account.ui.ProgressListener;

public class ProgressUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public final CircularProgressBar progressBar;
    public final CircularProgressBar.OnProgressListener listener;

    public ProgressUpdateListener(CircularProgressBar progressBar, CircularProgressBar.OnProgressListener listener) {
        this.progressBar = progressBar;
        this.listener = listener;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animated value must be a Float and is truncated, so 42.9 gives step 42; repeats of
        // the same step skip the redraw and the title.
        int step = ((Float)animation.getAnimatedValue()).intValue();
        if (step != progressBar.getProgress()) {
            Log.d("CircularProgressBar",""+step);
            progressBar.setProgress(step);
            // The title reads like "42%", and the listener must be a ProgressListener or the cast
            // throws.
            if(listener != null) {
                ((ProgressListener) listener).progressBar.setTitle(step + "%");
            }
        }
    }
}
