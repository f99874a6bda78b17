/*
 * Draws one confetti piece as a bitmap, using a centre pivot fixed at construction and placing it
 * through the caller's reset matrix.
 */
package app.confetti;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * A piece drawn as a bitmap, turning around its centre.
 */
public class ConfettiPiece extends ConfettiPieceBase {

    public final Bitmap bitmap;
    public final float pivotX;
    public final float pivotY;

    public ConfettiPiece(Bitmap bitmap) {
        this.bitmap = bitmap;
        // A 40×20 bitmap gives the pivot (20, 10).
        this.pivotX = bitmap.getWidth() / 2f;
        this.pivotY = bitmap.getHeight() / 2f;
    }

    @Override
    public void draw(Canvas canvas, Matrix matrix, Paint paint, float x, float y, float rotation, float scale) {
        // Pre-concatenation applies these steps to points in reverse order: scale, then rotate
        // about the centre, then move to (x, y).
        matrix.preTranslate(x, y);
        matrix.preRotate(rotation, pivotX, pivotY);
        matrix.preScale(scale, scale, pivotX, pivotY);
        canvas.drawBitmap(bitmap, matrix, paint);
    }
}
