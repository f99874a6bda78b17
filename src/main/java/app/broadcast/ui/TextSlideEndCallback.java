/*
 * Second leg of the text slide: after the first move and its 2 s wait, it slides the text from its
 * centered spot off the right edge and removes it, passing the caller's callback on.
 */
package app.broadcast.ui;

import android.graphics.Point;

import app.api.mapper.ResultCallback;

public class TextSlideEndCallback implements ResultCallback {
    public final TextSlideTask task;
    public final Point startPoint;
    public final Point screenPoint;
    public final Point endPoint;

    public TextSlideEndCallback(TextSlideTask task, Point startPoint, Point screenPoint, Point endPoint) {
        this.task = task;
        this.startPoint = startPoint;
        this.screenPoint = screenPoint;
        this.endPoint = endPoint;
    }

    @Override
    public void onSuccesfull(Object... parameters) {
        // Resetting the plain tag lets SpringEndListener count the second move's two axis ends
        // from scratch.
        this.task.view.setTag(null);
        // Example: a screen width of 1080 and a text width of 300 end the slide at x 1380, fully
        // off screen. The y value stays the same.
        this.startPoint.x = this.screenPoint.x + this.task.view.getMeasuredWidth();
        this.task.effects.animateMove(this.task.view, this.endPoint, this.startPoint,
                0, this.task.callback, null, true);
    }

    @Override
    public void onFailed(Object... parameters) {

    }
}
