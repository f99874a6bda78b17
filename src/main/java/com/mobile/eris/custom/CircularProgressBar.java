/*
 * Draws a grey full ring and a green arc over it whose sweep is the progress share of 360 degrees,
 * with the title centred inside. Each setter stores its value and calls invalidate, so onDraw runs
 * again with it; setTitle turns null into an empty string so drawText never gets null.
 */
package com.mobile.eris.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top with the progress (0 to 100) and shows a title, such
 * as "75%", in its centre.
 */
public class CircularProgressBar extends View {

    /** Listener of the bar's progress animation; ProgressListener keeps the bar it belongs to. */
    public interface OnProgressListener {
    }

    public int progress;
    public String title = "";
    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();

    public CircularProgressBar(Context context) {
        super(context);
        init();
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Sizes are in dp times density: on a density-2 screen the strokes are 12 px wide and the text
     * 36 px.
     */
    public final void init() {
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(6 * density);
        ringPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(6 * density);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.rgb(76, 175, 80));
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setTextSize(18 * density);
        titlePaint.setColor(Color.DKGRAY);
    }

    public int getProgress() {
        return progress;
    }

    /** Values outside 0..100 are clamped. */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    /** Setter of the "animateProgress" property that ProfilePage's ObjectAnimator drives. */
    public void setAnimateProgress(float value) {
        // The cast drops the fraction, so 74.9 gives 74 before setProgress clamps it.
        setProgress((int) value);
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = progressPaint.getStrokeWidth();
        // Using the smaller side keeps the ring round; a 200x100 view draws it in its left 100x100
        // square.
        float size = Math.min(getWidth(), getHeight());
        bounds.set(inset, inset, size - inset, size - inset);
        canvas.drawArc(bounds, 0, 360, false, ringPaint);
        // Canvas angle 0 points right, so -90 starts at the top; progress 75 sweeps 270 degrees
        // clockwise.
        canvas.drawArc(bounds, -90, 360f * progress / 100f, false, progressPaint);
        // ascent is negative, so subtracting half of descent plus ascent lowers the baseline until
        // the text is centred vertically.
        float textY = bounds.centerY() - (titlePaint.descent() + titlePaint.ascent()) / 2;
        canvas.drawText(title, bounds.centerX(), textY, titlePaint);
    }
}
