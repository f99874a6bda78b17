/*
 * Slides a view to an offset over a set duration, then optionally removes it and reports success.
 * Two ObjectAnimators, one for translationX and one for translationY, start together and share one
 * listener, which uses the view's tag to wait for both to finish. After the second one ends, a
 * Handler waits for the given delay and then removes the view through owner.removeViewSafely when
 * removeOnEnd is set, and calls callback.onSuccesfull. The view's tag must be null when run
 * starts.
 */
package app.broadcast.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import app.api.mapper.ResultCallback;
import app.support.CrashReporter;

public class TranslateAnimationRunnable implements Runnable {
    public final ResultCallback callback;
    public final long duration;
    public final BroadcastEffects owner;
    public final Long delay;
    public final Point offset;
    public final boolean removeOnEnd;
    public final View target;

    public TranslateAnimationRunnable(BroadcastEffects host, View target, Long delayMs, boolean removeOnEnd, ResultCallback callback, Point offset, long duration) {
        this.owner = host;
        this.target = target;
        this.delay = delayMs;
        this.removeOnEnd = removeOnEnd;
        this.callback = callback;
        this.offset = offset;
        this.duration = duration;
    }

    @Override
    public void run() {
        try {
            Animator.AnimatorListener lifecycleListener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Both animators share one target, which is used as the lock for the tag
                    // check.
                    synchronized (TranslateAnimationRunnable.this.target) {
                        try {
                            // Both the X and Y animators end here; act only once the second one has finished
                            if (TranslateAnimationRunnable.this.target.getTag() == null) {
                                // A tag left "removed" by an earlier run makes the first end act
                                // at once, and one holding any other value matches neither branch,
                                // so the callback never runs.
                                TranslateAnimationRunnable.this.target.setTag("removed");
                            } else if ("removed".equals(TranslateAnimationRunnable.this.target.getTag())) {
                                // A null delay becomes 1 ms. Example: delay 300 calls the callback
                                // 300 ms after the second animator ends.
                                Long delayValue = TranslateAnimationRunnable.this.delay;
                                long delayMs = 1;
                                if (delayValue != null) {
                                    delayMs = delayValue.longValue();
                                }
                                // new Handler() uses the Looper of the thread calling
                                // onAnimationEnd.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (TranslateAnimationRunnable.this.removeOnEnd) {
                                            // The view's parent must be a RelativeLayout for this
                                            // cast.
                                            TranslateAnimationRunnable.this.owner.removeViewSafely((RelativeLayout) TranslateAnimationRunnable.this.target.getParent(), TranslateAnimationRunnable.this.target);
                                        }
                                        ResultCallback resultCallback = TranslateAnimationRunnable.this.callback;
                                        if (resultCallback != null) {
                                            resultCallback.onSuccesfull();
                                        }
                                    }
                                }, delayMs);
                            }
                        } catch (Exception e) {
                            CrashReporter.instance.report(e, true);
                        }
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            };
            // With one value, each animator runs from the view's current translation to the
            // target. Example: offset (0, -200) and duration 500 move the view 200 px up over 500
            // ms.
            ObjectAnimator animator = ObjectAnimator.ofFloat(this.target, "translationX", new float[]{this.offset.x});
            animator.setDuration(this.duration);
            animator.addListener(lifecycleListener);
            animator.start();
            ObjectAnimator animator2 = ObjectAnimator.ofFloat(this.target, "translationY", new float[]{this.offset.y});
            animator2.setDuration(this.duration);
            animator2.addListener(lifecycleListener);
            animator2.start();
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }
}
