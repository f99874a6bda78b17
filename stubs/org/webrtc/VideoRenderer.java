// Stands in for org.webrtc.VideoRenderer of the WebRTC library (libjingle), whose native engine
// (libjingle_peerconnection_so) can't load on the host. Pure Java, no media: no frame is ever made.
package org.webrtc;

/**
 * Hands a video track's frames to its callbacks.
 */
public class VideoRenderer {

    /**
     * Draws the frames it is given.
     */
    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    /**
     * One video frame; none is made on the host.
     */
    public static class I420Frame {
    }

    public final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
