/*
 * Hands out bitmap confetti pieces, one per create call, cycling in order through the first
 * totalPieces bitmaps of the list; the random argument is not used.
 */
package app.confetti;

import android.graphics.Bitmap;

import java.util.List;
import java.util.Random;

/**
 * Makes plain bitmap pieces, taking the first totalPieces bitmaps in turn.
 */
public class ConfettiBitmapSource extends ConfettiPieceFactory {

    public final ConfettiSettings settings;
    public final List<Bitmap> bitmaps;
    public final int totalPieces;
    public int next;

    public ConfettiBitmapSource(ConfettiSettings settings, List<Bitmap> bitmaps, int totalPieces) {
        this.settings = settings;
        this.bitmaps = bitmaps;
        this.totalPieces = totalPieces;
    }

    @Override
    public ConfettiPieceBase create(Random random) {
        // With totalPieces 3, successive calls use indexes 0, 1, 2, 0; a totalPieces of zero
        // throws ArithmeticException.
        Bitmap bitmap = bitmaps.get(next % totalPieces);
        next++;
        return new ConfettiPiece(bitmap);
    }
}
