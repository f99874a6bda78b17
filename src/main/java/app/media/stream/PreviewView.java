/*
 * TextureView that creates a Surface once its texture is ready, keeps it for getSurface and tells
 * the callback, through BroadcastListener.onReady, that rendering can begin.
 */
package app.media.stream;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import app.broadcast.ui.BroadcastListener;

public class PreviewView extends TextureView {

    public Surface surface;
    public DecoderCallback muxer;

    public TextureView.SurfaceTextureListener listener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
            try {
                surface = new Surface(surfaceTexture);

                if (muxer != null)
                    ((BroadcastListener)muxer).onReady();

                // Detaches the listener after the first texture, so later texture events are not
                // delivered here.
                setSurfaceTextureListener(null);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Returning false leaves releasing the SurfaceTexture to the caller rather than the
            // view.
            return false;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

        }
    };
    public PreviewView(Context context, DecoderCallback muxer, boolean delay) {
        super(context);
        this.muxer = muxer;
        // With delay set, no listener is installed here, and getSurface stays null until one is
        // set and its texture arrives.
        if (!delay)
            setSurfaceTextureListener(listener);
    }

    public Surface getSurface() {

        return surface;
    }
}
