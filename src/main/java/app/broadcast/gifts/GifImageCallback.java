/*
 * Result callback that shows a loaded image in a GIF image view: on success the first result value
 * is cast to Bitmap and set, and failure does nothing. The pager adapter argument is not kept.
 */
package app.broadcast.gifts;

import android.graphics.Bitmap;

import app.api.mapper.ResultCallback;

import pl.droidsonroids.gif.GifImageView;

public class GifImageCallback implements ResultCallback
{
    public final GifImageView imageView;

    public GifImageCallback(GiftPagerAdapter pagerAdapter, GifImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public void onSuccesfull(Object... data) {
        imageView.setImageBitmap((Bitmap)data[0]);
    }

    @Override
    public void onFailed(Object... data) {}
}
