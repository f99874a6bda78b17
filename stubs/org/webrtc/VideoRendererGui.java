// Stands in for org.webrtc.VideoRendererGui of the WebRTC library (libjingle), whose native engine
// (libjingle_peerconnection_so) can't load on the host. Pure Java, no media: the renderers keep their
// place on the view, and nothing is drawn.
package org.webrtc;

import android.opengl.GLSurfaceView;

/**
 * The renderers of one view, each placed by percentages of the view's size.
 */
public class VideoRendererGui {

    /**
     * One renderer's place on the view.
     */
    public static class YuvImageRenderer implements VideoRenderer.Callbacks {
        public int x;
        public int y;
        public int width;
        public int height;
        public RendererCommon.ScalingType scalingType;
        public boolean mirror;

        YuvImageRenderer(int x, int y, int width, int height, RendererCommon.ScalingType scalingType, boolean mirror) {
            setPosition(x, y, width, height, scalingType, mirror);
        }

        void setPosition(int x, int y, int width, int height, RendererCommon.ScalingType scalingType, boolean mirror) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.scalingType = scalingType;
            this.mirror = mirror;
        }

        @Override
        public void renderFrame(VideoRenderer.I420Frame frame) {
        }
    }

    /**
     * Nothing is drawn on the host, so the view is left as it is. With no GL context to wait for,
     * the callback runs at once.
     */
    public static synchronized void setView(GLSurfaceView surface, Runnable eglContextReadyCallback) {
        if (eglContextReadyCallback != null)
            eglContextReadyCallback.run();
    }

    public static synchronized YuvImageRenderer create(int x, int y, int width, int height,
                                                       RendererCommon.ScalingType scalingType, boolean mirror) {
        return new YuvImageRenderer(x, y, width, height, scalingType, mirror);
    }

    public static synchronized void update(VideoRenderer.Callbacks renderer, int x, int y, int width, int height,
                                           RendererCommon.ScalingType scalingType, boolean mirror) {
        ((YuvImageRenderer) renderer).setPosition(x, y, width, height, scalingType, mirror);
    }
}
