package app.media;

import android.media.MediaPlayer;

import com.mobile.eris.activity.MediaCallActivity;

import app.support.CrashReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.webrtc.AudioTrack;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * The WebRTC side of one media call: the peer connection with the local microphone (and front
 * camera for a video call), the call audio routing and the ringtone. Descriptions and candidates
 * are passed to the listener, which signals them to the other side.
 */
public class CallScreen {

    /**
     * The codec put first in the video line of every description.
     */
    public static final String PREFERRED_VIDEO_CODEC = "VP8";

    public final MediaCallActivity activity;
    public final VideoRenderer.Callbacks localRenderer;
    public final VideoRenderer.Callbacks remoteRenderer;
    public final CallListener listener;
    public final MediaCallController controller;
    public final Map<String, Boolean> mediaFlags;

    public PeerConnectionFactory peerConnectionFactory;
    public PeerConnection peerConnection;
    public VideoCapturerAndroid capturer;
    public VideoSource videoSource;
    public AudioTrack audioTrack;
    public CallAudioManager audioManager;
    public MediaPlayer ringtonePlayer;
    public SdpObserver sdpObserver;
    public MediaConstraints sdpConstraints;
    /**
     * Candidates that arrive before the remote description; null once they have been added.
     */
    public List<IceCandidate> pendingCandidates = new ArrayList<>();
    /**
     * True when the other side called (CAA, CAV).
     */
    public boolean incoming;
    /**
     * The side that sends the offer.
     */
    public boolean isCaller;
    /**
     * Set once this side has started negotiating, so a received description is not answered.
     */
    public boolean mediaReady;

    public CallScreen(MediaCallActivity activity, VideoRenderer.Callbacks localRenderer, VideoRenderer.Callbacks remoteRenderer,
                      List<PeerConnection.IceServer> iceServers, CallListener listener, Map<String, Boolean> mediaFlags, MediaCallController controller) {
        this.activity = activity;
        this.localRenderer = localRenderer;
        this.remoteRenderer = remoteRenderer;
        this.listener = listener;
        this.mediaFlags = mediaFlags;
        this.controller = controller;
        this.incoming = "CAA".equals(activity.callType) || "CAV".equals(activity.callType);
        this.isCaller = !incoming;
        boolean video = Boolean.TRUE.equals(mediaFlags.get("video"));
        try {
            audioManager = new CallAudioManager(activity);
            audioManager.activate();
            ringtonePlayer = controller.playRingtone();

            PeerConnectionFactory.initializeAndroidGlobals(activity, true, true, true);
            peerConnectionFactory = new PeerConnectionFactory();
            CallConnection connection = new CallConnection(this);
            sdpObserver = connection;
            sdpConstraints = new MediaConstraints();
            sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", String.valueOf(video)));
            MediaConstraints pcConstraints = new MediaConstraints();
            pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
            peerConnection = peerConnectionFactory.createPeerConnection(
                    iceServers != null ? iceServers : new ArrayList<PeerConnection.IceServer>(), pcConstraints, connection);

            MediaStream localStream = peerConnectionFactory.createLocalMediaStream("ARDAMS");
            if (video) {
                capturer = VideoCapturerAndroid.create(CameraEnumerationAndroid.getNameOfFrontFacingDevice(), null);
                videoSource = peerConnectionFactory.createVideoSource(capturer, new MediaConstraints());
                VideoTrack videoTrack = peerConnectionFactory.createVideoTrack("ARDAMSv0", videoSource);
                videoTrack.addRenderer(new VideoRenderer(localRenderer));
                localStream.addTrack(videoTrack);
            }
            audioTrack = peerConnectionFactory.createAudioTrack("ARDAMSa0", peerConnectionFactory.createAudioSource(new MediaConstraints()));
            localStream.addTrack(audioTrack);
            peerConnection.addStream(localStream);
        } catch (Throwable e) {
            CrashReporter.report(e, true);
        }
    }

    /**
     * Starts negotiating once the other side has answered: the offer created here goes to the
     * listener.
     */
    public void start() {
        synchronized (this) {
            mediaReady = true;
            if (peerConnection != null)
                peerConnection.createOffer(sdpObserver, sdpConstraints);
        }
    }

    /**
     * Switches between the front and back camera of a video call.
     */
    public void switchCamera() {
        if (capturer != null)
            capturer.switchCamera(null);
    }

    /**
     * Sends the microphone when enabled is true, silence when false.
     */
    public void toggleMicro(Boolean enabled) {
        if (audioTrack != null)
            audioTrack.setEnabled(Boolean.TRUE.equals(enabled));
    }

    /**
     * Moves the payload types of PREFERRED_VIDEO_CODEC to the front of the description's video
     * line; a description without that codec is returned as it is.
     */
    public static String preferCodec(String sdp) {
        String[] lines = sdp.split("\r\n");
        int mLine = -1;
        List<String> payloads = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("m=video ")) {
                mLine = i;
            } else if (lines[i].startsWith("a=rtpmap:") && lines[i].contains(" " + PREFERRED_VIDEO_CODEC + "/")) {
                payloads.add(lines[i].substring("a=rtpmap:".length(), lines[i].indexOf(' ')));
            }
        }
        if (mLine == -1 || payloads.isEmpty())
            return sdp;
        String[] parts = lines[mLine].split(" ");
        if (parts.length < 4)
            return sdp;
        StringBuilder line = new StringBuilder(parts[0]).append(' ').append(parts[1]).append(' ').append(parts[2]);
        for (String payload : payloads)
            line.append(' ').append(payload);
        for (int i = 3; i < parts.length; i++) {
            if (!payloads.contains(parts[i]))
                line.append(' ').append(parts[i]);
        }
        lines[mLine] = line.toString();
        StringBuilder result = new StringBuilder();
        for (String l : lines)
            result.append(l).append("\r\n");
        return result.toString();
    }

    /**
     * Receives what must be signalled to the other side.
     */
    public interface CallListener {

        void onSessionDescription(SessionDescription desc);

        void sendIceCandidate(IceCandidate candidate) throws JSONException;
    }
}
