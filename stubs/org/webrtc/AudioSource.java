// Stands in for org.webrtc.AudioSource of the WebRTC library (libjingle), whose native engine
// (libjingle_peerconnection_so) can't load on the host. Pure Java, no media.
package org.webrtc;

/**
 * The microphone input an audio track is made from.
 */
public class AudioSource {
    AudioSource() {
    }
}
