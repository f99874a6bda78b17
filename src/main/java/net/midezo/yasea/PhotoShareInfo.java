/*
 * Turns a bitmap into one frame byte array lazily and hands it out per call. nextFrame converts
 * the bitmap through SrsEncoder on first use and recycles it, so setBitmap must come before that
 * call; in screen-share mode the frame is returned once and then null, otherwise the same data is
 * returned every time and counted.
 */
package net.midezo.yasea;

import android.graphics.Bitmap;

public class PhotoShareInfo {

    public boolean firstObject = false;
    public byte[] data = null;
    public int width = 0;
    public int height = 0;
    public boolean screenTransferred = false;
    public boolean screenShare = false;
    public Bitmap bitmap = null;
    public boolean dataAvailable = false;
    public int frameCount = 0;

    /**
     * Skipped while dataAvailable is true, so another bitmap is converted only after dataAvailable
     * is reset to false.
     */
    private void fillData(SrsEncoder srsEncoder) {
        if (!dataAvailable) {
            setData(srsEncoder.hwArgbFrame(SrsPublisherHelper.toBitmapInts(getBitmap()), bitmap.getWidth(), bitmap.getHeight()));
            getBitmap().recycle();
            dataAvailable = true;
            frameCount = 0;
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public byte[] getData() {
        return data;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public boolean isFirstObject() {
        return firstObject;
    }

    public boolean isScreenShare() {
        return screenShare;
    }

    public byte[] nextFrame(SrsEncoder srsEncoder) {
        fillData(srsEncoder);

        // E.g. three calls without screen share leave frameCount at 3, since conversion resets it
        // to 0 first.
        if (!screenShare)
            frameCount++;
        else {
            if (screenTransferred)
                return null;
            else
                screenTransferred = true;
        }

        return data;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setFirstObject(boolean firstObject) {
        this.firstObject = firstObject;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setScreenShare(boolean isScreenShare) {
        this.screenShare = isScreenShare;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
