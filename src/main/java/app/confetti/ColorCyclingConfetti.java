package app.confetti;

import android.animation.ArgbEvaluator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;

import java.util.Random;

/**
 * A piece whose tint moves from startColor to endColor and back within each cycleDuration.
 */
public class ColorCyclingConfetti extends ConfettiPiece {

    public final int startColor;
    public final int endColor;
    public final long cycleDuration;
    public final long halfDuration;
    public final long startTime;

    public final ArgbEvaluator colorEvaluator = new ArgbEvaluator();

    public ColorCyclingConfetti(Bitmap bitmap, int startColor, int endColor, long cycleDuration, Random random) {
        super(bitmap);
        this.startColor = startColor;
        this.endColor = endColor;
        this.cycleDuration = cycleDuration;
        // Integer division: 1000 gives 500, and 1001 also gives 500.
        this.halfDuration = cycleDuration / 2;
        // start each piece at a random point of the cycle
        long now = Math.abs((int) SystemClock.elapsedRealtime());
        this.startTime = now - random.nextInt((int) now);
    }

    @Override
    public void draw(Canvas canvas, Matrix matrix, Paint paint, float x, float y, float rotation, float scale) {
        // fraction goes 0 (start color) -> 1 (full end color)
        long total = SystemClock.elapsedRealtime() - startTime;
        long remainder = total % cycleDuration;
        // rises during the first half of the cycle, falls during the second
        float fraction = (remainder < halfDuration ? remainder : cycleDuration - remainder) / (float) halfDuration;
        int blendColor = (int) colorEvaluator.evaluate(fraction, startColor, endColor);
        // SRC_ATOP keeps the bitmap's own alpha, so only the piece's shape is tinted. A new filter
        // is made on every draw.
        paint.setColorFilter(new PorterDuffColorFilter(blendColor, PorterDuff.Mode.SRC_ATOP));
        // Draw the bitmap using the render matrix and the blended colours
        matrix.preTranslate(x, y);
        matrix.preRotate(rotation, pivotX, pivotY);
        canvas.drawBitmap(bitmap, matrix, paint);
    }
}
