/*
 * Feeds a face detector with snapshots of a texture view. Each time the surface updates, and only
 * while the detector reports itself operational, a bitmap of the view at the configured width and
 * height is pushed onto the player's frameStack. FrameProcessor pops frames from that stack on its
 * own thread. The three SurfaceTextureListener methods other than the update callback do nothing.
 */
package app.broadcast.ui;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.google.android.gms.vision.Detector;

import app.support.CrashReporter;

public class FrameCaptureListener implements TextureView.SurfaceTextureListener {
    public final PlaybackController player;
    public final Detector detector;
    public final TextureView textureView;
    public final int width;
    public final int height;

    /**
     * {@inheritDoc}
     *
     * @see android.view.TextureView.SurfaceTextureListener#onSurfaceTextureAvailable(android.graphics.SurfaceTexture,
     *      int, int)
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
            int height) {
    }

    /**
     * {@inheritDoc}
     *
     * @see android.view.TextureView.SurfaceTextureListener#onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture,
     *      int, int)
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
            int height) {
    }

    /**
     * {@inheritDoc}
     *
     * @see android.view.TextureView.SurfaceTextureListener#onSurfaceTextureDestroyed(android.graphics.SurfaceTexture)
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the SurfaceTexture itself, which leaves
        // that release to other code.
        return false;
    }

    /**
     * {@inheritDoc}
     *
     * @see android.view.TextureView.SurfaceTextureListener#onSurfaceTextureUpdated(android.graphics.SurfaceTexture)
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (this.detector != null && this.detector.isOperational()) {
            // At most three frames are held. While the stack is full, new updates capture nothing,
            // so frames are dropped rather than queued.
            if (player.frameStack.size() < 3) {
                try {
                    // getBitmap scales the current frame to the given width and height, so every
                    // pushed bitmap has the same size.
                    Bitmap bmp = textureView.getBitmap(width, height);
                    player.frameStack.push(bmp);
                } catch (Exception ex) {
                    CrashReporter.instance.report(ex, false);
                }
            }
        }
    }

    public FrameCaptureListener(PlaybackController player, Detector detector,
            TextureView textureView, int width, int height) {
        this.player = player;
        this.detector = detector;
        this.textureView = textureView;
        this.width = width;
        this.height = height;
    }
}
