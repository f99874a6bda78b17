/*
 * Runs once the text has been added and measured. It places the text just off the left edge on the
 * requested row, shows it, and springs it until it is centered on centerX. The move keeps the
 * view, waits 2000 ms, then hands over to TextSlideEndCallback for the exit slide.
 */
package app.broadcast.ui;

import android.graphics.Point;
import android.view.View;
import android.widget.TextView;

import app.api.mapper.ResultCallback;
import app.image.LayoutUtils;
import app.support.CrashReporter;

public class TextSlideTask implements Runnable {
    public final BroadcastEffects effects;
    public final TextView view;
    public final int rowY;
    public final int centerX;
    public final ResultCallback callback;

    public TextSlideTask(BroadcastEffects effects, TextView view, int rowY, int targetX, ResultCallback callback) {
        this.effects = effects;
        this.view = view;
        this.rowY = rowY;
        this.centerX = targetX;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            Point screenPoint = LayoutUtils.getScreenSize(this.effects.activity);
            Point startPoint = new Point();

            // Example: a 300x60 text with rowY 800 and a target of 540 starts at (-300, 770) and
            // stops at (390, 770), centered on both values.
            startPoint.x = 0 - this.view.getMeasuredWidth();
            startPoint.y = this.rowY - this.view.getMeasuredHeight()/2;

            this.view.setX(startPoint.x);
            this.view.setY(startPoint.y);
            this.view.setVisibility(View.VISIBLE);
            Point endPoint = new Point();
            endPoint.x = this.centerX - this.view.getMeasuredWidth()/2;
            endPoint.y = startPoint.y;
            this.effects.animateMove(this.view, startPoint, endPoint,
                    0, new TextSlideEndCallback(this, startPoint, screenPoint, endPoint), 2000l, false);
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }
}
