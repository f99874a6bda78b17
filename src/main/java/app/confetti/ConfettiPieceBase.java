package app.confetti;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * One piece's look; ConfettiManager moves it and calls draw with its current place.
 */
public abstract class ConfettiPieceBase {

    /**
     * Draws the piece with its top-left corner at (x, y), turned by rotation degrees around its
     * pivot. The matrix comes reset, and the paint carries the piece's current alpha.
     */
    public abstract void draw(Canvas canvas, Matrix matrix, Paint paint, float x, float y, float rotation, float scale);
}
