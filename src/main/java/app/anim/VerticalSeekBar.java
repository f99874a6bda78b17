/*
 * Shows and drives a seek bar standing upright. Measure and size calls hand the base class width
 * and height swapped, and drawing rotates the canvas by -90 degrees and shifts it, so the
 * horizontal bar the base class lays out appears vertical. Touch handling is replaced: the
 * vertical position of a drag becomes progress, with the top as maximum. The change listener is
 * kept here and called directly for start, change and stop.
 */
package app.anim;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import app.support.CrashReporter;

/**
 * SeekBar drawn vertically (rotated by -90 degrees).
 */

public class VerticalSeekBar extends AppCompatSeekBar {

    public int width,height,oldWidth,oldHeight;
    public SeekBar.OnSeekBarChangeListener changeListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas c) {
        try 
        {
            // Rotating by -90 degrees moves the content to negative x; translating by -getHeight()
            // brings the rotated bar back into view.
            c.rotate(-90);
            c.translate(-getHeight(), 0);

            super.onDraw(c);
        }
        catch (Exception e)
        {
            CrashReporter.instance.report(e, true);
        }
    }

    @Override
    public synchronized void onSizeChanged(int w, int h, int ow, int oh)
    {
        try 
        {
            // The base class gets swapped dimensions so that its track length follows the view's
            // height.
            super.onSizeChanged(h, w, oh, ow);

            // The unswapped sizes are kept so setProgress can replay them later.
            width = w;
            height = h;
            oldHeight = oh;
            oldWidth = ow;

        }
        catch (Exception e)
        {
            CrashReporter.instance.report(e, true);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The base class measures with swapped specs, and the results are swapped back, so the
        // view ends up tall while the base class computes a wide bar.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());

    }

    // Keep the listener here instead of handing it to the base class
    @Override
    public synchronized void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        // Because the listener is not passed to super, the base class never calls it; every
        // callback comes from setProgress and onTouchEvent here.
        changeListener = l;
    }

    @Override
    public synchronized void setProgress(int newProgress) {
        try 
        {
            // Negative progress is stored as 0; values above max are passed to the base class as
            // they are.
            if(newProgress >= 0) {
                super.setProgress(newProgress);
            } else {
                super.setProgress(0); // disable negative values
            }

            // Replaying the size change makes the base class place the thumb again for the new
            // progress.
            onSizeChanged(width, height, oldWidth, oldHeight);
            // The listener receives the requested value, not the clamped one, and always with
            // fromUser false.
            if (changeListener != null)
                changeListener.onProgressChanged(this, newProgress, false);
        }
        catch (Exception e)
        {
            CrashReporter.instance.report(e, true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try 
        {
            if (!isEnabled()) {
                return false;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setSelected(true);
                    setPressed(true);

                    if (changeListener != null)
                        changeListener.onStartTrackingTouch(this);

                    break;

                case MotionEvent.ACTION_MOVE:

                    // Top edge (y = 0) gives max and bottom gives 0. Example: max 100, height 400,
                    // y 100 gives 100 - 25 = 75. A drag above the view exceeds max, and one below
                    // it goes negative, which setProgress turns into 0.
                    int progress = getMax() - (int) (getMax() * event.getY() / getHeight());
                    // Draw progress
                    setProgress(progress);

                    // Treat progress changed listener
                    onSizeChanged(getWidth(), getHeight(), 0, 0);
                    if (changeListener != null)
                        changeListener.onProgressChanged(this, progress, true);
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:

                    setSelected(false);
                    setPressed(false);

                    if (changeListener != null)
                        changeListener.onStopTrackingTouch(this);

                    break;

            }

        }
        catch (Exception e)
        {
            CrashReporter.instance.report(e, true);
        }
        // Every touch on an enabled bar is consumed, so the view keeps receiving the rest of the
        // gesture.
        return true;
    }
}
