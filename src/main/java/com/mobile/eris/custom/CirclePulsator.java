package com.mobile.eris.custom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Circles that grow from the centre and fade out, repeated while the pulse runs; it marks who is
 * speaking in a conference. A paused pulse keeps its circles still until it is resumed.
 */
public class CirclePulsator extends View {
    /** Circles on screen at once, evenly spread over one cycle. */
    public static final int CIRCLE_COUNT = 3;
    public static final long CYCLE_MILLIS = 2000;

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public ValueAnimator animator;
    public float phase;
    public boolean started;

    public CirclePulsator(Context context) {
        super(context);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
    }

    public CirclePulsator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /** True from start() until stop(), paused or not. */
    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(CYCLE_MILLIS);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    phase = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
        }
        started = true;
        animator.start();
    }

    /** Continues a paused pulse where it stopped. */
    public void resume() {
        if (animator != null && animator.isPaused()) {
            animator.resume();
        }
    }

    public void pause() {
        if (animator != null && animator.isRunning()) {
            animator.pause();
        }
    }

    /** Ends the pulse and clears the circles. */
    public void stop() {
        if (animator != null) {
            animator.cancel();
        }
        started = false;
        phase = 0f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!started) {
            return;
        }
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        int alpha = Color.alpha(paint.getColor());
        for (int i = 0; i < CIRCLE_COUNT; i++) {
            float fraction = (phase + (float) i / CIRCLE_COUNT) % 1f;
            paint.setAlpha((int) (alpha * (1f - fraction)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * fraction, paint);
        }
        paint.setAlpha(alpha);
    }
}
