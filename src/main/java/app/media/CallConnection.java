package app.media;

import app.support.CrashReporter;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoRenderer;

/**
 * Observes one call's peer connection: local descriptions and ICE candidates go to the call
 * listener, the remote video to the remote renderer, and the connection state to the controller.
 */
public class CallConnection implements PeerConnection.Observer, SdpObserver {

    public final CallScreen screen;

    public CallConnection(CallScreen screen) {
        this.screen = screen;
    }

    /**
     * A created offer or answer becomes the local description and is sent to the other side.
     */
    @Override
    public void onCreateSuccess(SessionDescription desc) {
        SessionDescription local = new SessionDescription(desc.type, CallScreen.preferCodec(desc.description));
        synchronized (screen) {
            if (screen.peerConnection != null)
                screen.peerConnection.setLocalDescription(this, local);
        }
        screen.listener.onSessionDescription(local);
    }

    /**
     * Once the remote description is in place, the candidates that arrived before it are added.
     */
    @Override
    public void onSetSuccess() {
        synchronized (screen) {
            if (screen.peerConnection != null && screen.peerConnection.getRemoteDescription() != null
                    && screen.pendingCandidates != null) {
                for (IceCandidate candidate : screen.pendingCandidates)
                    screen.peerConnection.addIceCandidate(candidate);
                screen.pendingCandidates = null;
            }
        }
    }

    @Override
    public void onCreateFailure(String error) {
        CrashReporter.report(new IllegalStateException("SDP create failed: " + error), false);
    }

    @Override
    public void onSetFailure(String error) {
        CrashReporter.report(new IllegalStateException("SDP set failed: " + error), false);
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState state) {
    }

    /**
     * Connected reports success to the controller, failed reports failure.
     */
    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        if (state == PeerConnection.IceConnectionState.CONNECTED) {
            screen.controller.notifyCallResult(true);
        } else if (state == PeerConnection.IceConnectionState.FAILED) {
            screen.controller.notifyCallResult(false);
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        try {
            screen.listener.sendIceCandidate(candidate);
        } catch (Exception e) {
            CrashReporter.report(e, false);
        }
    }

    @Override
    public void onAddStream(MediaStream stream) {
        if (!stream.videoTracks.isEmpty())
            stream.videoTracks.get(0).addRenderer(new VideoRenderer(screen.remoteRenderer));
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
    }

    @Override
    public void onDataChannel(DataChannel channel) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }
}
