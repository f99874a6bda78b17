// Stands in for org.webrtc.AudioTrack of the WebRTC library (libjingle), whose native engine
// (libjingle_peerconnection_so) can't load on the host. Pure Java, no media.
package org.webrtc;

/**
 * The microphone's track; a disabled track sends silence.
 */
public class AudioTrack {
    private boolean enabled = true;

    AudioTrack() {
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
