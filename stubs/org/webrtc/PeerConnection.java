// Stands in for org.webrtc.PeerConnection of the WebRTC library (libjingle), whose native engine
// (libjingle_peerconnection_so) can't load on the host. Pure Java, no media and no network: an offer
// names the media of its streams, an answer the media of the remote offer; the remote stream has a
// track for each media the remote description names, and the connection counts as connected once
// both the local and the remote description are in place.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * One call's connection: creates offers and answers, holds the local and remote descriptions and
 * tells its observer when it is connected. Callbacks come on the calling thread.
 */
public class PeerConnection {

    /**
     * Receives the connection's events.
     */
    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    /**
     * A STUN or TURN server, with its credentials.
     */
    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    private final Observer observer;
    private final List<MediaStream> streams = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean connected;
    private boolean closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe(constraints)));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null) {
            sdpObserver.onCreateFailure("no remote offer");
            return;
        }
        String offer = remoteDescription.description;
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                describe(offer.contains("m=audio"), offer.contains("m=video"))));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        localDescription = description;
        sdpObserver.onSetSuccess();
        connectIfReady();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        remoteDescription = description;
        sdpObserver.onSetSuccess();
        MediaStream remote = new MediaStream();
        if (description.description.contains("m=audio"))
            remote.addTrack(new AudioTrack());
        if (description.description.contains("m=video"))
            remote.addTrack(new VideoTrack());
        if (!remote.audioTracks.isEmpty() || !remote.videoTracks.isEmpty())
            observer.onAddStream(remote);
        connectIfReady();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        return remoteDescription != null && remoteCandidates.add(candidate);
    }

    public boolean addStream(MediaStream stream) {
        return streams.add(stream);
    }

    public void close() {
        closed = true;
    }

    public void dispose() {
        close();
        streams.clear();
    }

    /**
     * A session description with one media line for each kind this side sends or, by the
     * constraints OfferToReceiveAudio and OfferToReceiveVideo, asks to receive.
     */
    private String describe(MediaConstraints constraints) {
        boolean audio = wants(constraints, "OfferToReceiveAudio");
        boolean video = wants(constraints, "OfferToReceiveVideo");
        for (MediaStream stream : streams) {
            audio |= !stream.audioTracks.isEmpty();
            video |= !stream.videoTracks.isEmpty();
        }
        return describe(audio, video);
    }

    private static String describe(boolean audio, boolean video) {
        StringBuilder sdp = new StringBuilder("v=0\r\ns=-\r\nt=0 0\r\n");
        if (audio)
            sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2\r\n");
        if (video)
            sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 100\r\na=rtpmap:100 VP8/90000\r\n");
        return sdp.toString();
    }

    private static boolean wants(MediaConstraints constraints, String key) {
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            if (key.equals(pair.getKey()))
                return "true".equals(pair.getValue());
        }
        return false;
    }

    private void connectIfReady() {
        if (!connected && !closed && localDescription != null && remoteDescription != null) {
            connected = true;
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
    }
}
