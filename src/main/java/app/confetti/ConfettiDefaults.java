/*
 * Shared confetti defaults: one fill-style paint, plus an interpolator slot that ConfettiLauncher
 * fills on first use.
 */
package app.confetti;

import android.graphics.Paint;
import android.view.animation.Interpolator;

public class ConfettiDefaults {
    public static final Paint fillPaint = new Paint();
    public static Interpolator interpolator;

    static {
        fillPaint.setStyle(Paint.Style.FILL);
    }
}
