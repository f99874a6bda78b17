// Stands in for org.webrtc.VideoTrack of the WebRTC library (libjingle), whose native engine
// (libjingle_peerconnection_so) can't load on the host. Pure Java, no media: no frames reach the
// renderers.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * A camera's or the other side's video, shown by its renderers.
 */
public class VideoTrack {
    private final List<VideoRenderer> renderers = new ArrayList<>();

    VideoTrack() {
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }
}
