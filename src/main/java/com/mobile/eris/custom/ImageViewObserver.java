package com.mobile.eris.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.support.CrashReporter;

/**
 * An image view that tells its listener the bitmap of every image put into it, so callers can
 * act once an asynchronous load has arrived. Empty images (a cleared placeholder, a failed load)
 * are not reported.
 */
public class ImageViewObserver extends ImageView {

    /** Told the bitmap of each new image. The other listener types below are spellings of it. */
    public interface OnImageChangeListener {
        void onImageChanged(Bitmap bitmap);
    }

    /** Implementers override onImageChanged or onImageLoaded. */
    public interface ImageChangeListener extends OnImageChangeListener {
        @Override
        default void onImageChanged(Bitmap bitmap) {
            onImageLoaded(bitmap);
        }

        default void onImageLoaded(Bitmap bitmap) {
        }
    }

    public interface ImageCallback extends OnImageChangeListener {
        void onImageLoaded(Bitmap bitmap);

        @Override
        default void onImageChanged(Bitmap bitmap) {
            onImageLoaded(bitmap);
        }
    }

    public interface BitmapCallback extends OnImageChangeListener {
        void onBitmapLoaded(Bitmap bitmap);

        @Override
        default void onImageChanged(Bitmap bitmap) {
            onBitmapLoaded(bitmap);
        }
    }

    public interface BitmapLoadListener extends OnImageChangeListener {
        void onBitmapLoaded(Bitmap bitmap);

        @Override
        default void onImageChanged(Bitmap bitmap) {
            onBitmapLoaded(bitmap);
        }
    }

    public interface ImageReadyListener extends OnImageChangeListener {
        void onImageReady(Bitmap bitmap);

        @Override
        default void onImageChanged(Bitmap bitmap) {
            onImageReady(bitmap);
        }
    }

    public interface LoadListener extends OnImageChangeListener {
        void onLoaded(Bitmap bitmap);

        @Override
        default void onImageChanged(Bitmap bitmap) {
            onLoaded(bitmap);
        }
    }

    public OnImageChangeListener imageChangeListener;

    public ImageViewObserver(Context context) {
        super(context);
    }

    public ImageViewObserver(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The listener replaces any earlier one; null stops the notifications. */
    public void setImageChangeListener(OnImageChangeListener listener) {
        this.imageChangeListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        notifyImageChanged(drawable);
    }

    /**
     * setImageBitmap and Glide's targets both end in setImageDrawable, so each image is reported
     * once. A listener failure is reported and does not undo the image.
     */
    public void notifyImageChanged(Drawable drawable) {
        if (imageChangeListener == null || drawable == null) {
            return;
        }
        try {
            Bitmap bitmap = toBitmap(drawable);
            if (bitmap != null) {
                imageChangeListener.onImageChanged(bitmap);
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, false);
        }
    }

    /** Returns null for a drawable without a size (a colour, an empty placeholder). */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
