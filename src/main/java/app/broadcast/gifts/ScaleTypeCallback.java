/*
 * Once a drawable is ready, sets the GIF image view to stretch its content to its bounds with
 * FIT_XY. The drawable itself is not used here, and the pager adapter argument is not stored.
 */
package app.broadcast.gifts;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import app.image.ImageLoader;

import pl.droidsonroids.gif.GifImageView;

public class ScaleTypeCallback implements ImageLoader.DrawableCallback  {
    public final GifImageView imageView;

    public ScaleTypeCallback(GiftPagerAdapter pagerAdapter, GifImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public void onDrawableReady(Drawable drawable)
    {
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
    }
}
