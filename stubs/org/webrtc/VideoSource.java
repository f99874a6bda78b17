// Stands in for org.webrtc.VideoSource of the WebRTC library (libjingle), whose native engine
// (libjingle_peerconnection_so) can't load on the host. Pure Java, no media.
package org.webrtc;

/**
 * The video a capturer feeds. Nothing is captured on the host, so there is nothing to stop.
 */
public class VideoSource {
    VideoSource() {
    }

    public void stop() {
    }

    public void dispose() {
    }
}
