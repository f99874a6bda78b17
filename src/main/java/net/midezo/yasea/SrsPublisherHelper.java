package net.midezo.yasea;

import android.graphics.Bitmap;

public class SrsPublisherHelper {

    /**
     * The bitmap's pixels as ARGB ints, row by row.
     */
    public static int[] toBitmapInts(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }
}
