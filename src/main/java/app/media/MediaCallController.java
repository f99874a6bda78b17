/*
 * Drives one media call from its screen. startCall tears down any earlier session, then builds the
 * signaling state, media configuration and two OpenGL renderers, and wires them into a CallScreen
 * that holds back references to this controller. For callType "CRA" or "CRV" it sends a mediaCall
 * message through the signaling socket before binding the views, while "CAA" or "CAV" only binds
 * them. notifyCallResult later switches the screen to its connected layout on the UI thread.
 * releaseResources closes the session's audio manager, ringtone, peer connection, video source and
 * factory.
 */
package app.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.MediaCallActivity;

import app.support.StringUtils;
import app.support.CrashReporter;
import app.support.SessionManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

public class MediaCallController {

    public MediaCallActivity activity;

    public CallSignaling callState;

    /**
     * Created anew by each startCall; releaseResources closes its resources and sets each field to
     * null, so a second call skips what is already gone.
     */
    public CallScreen session;

    public MediaConfigFactory sessionConfig;

    /**
     * Built from activity.callType by callState.buildMediaTypes and handed both to the CallScreen
     * and to every bindCallViews call.
     */
    public Map<String, Boolean> mediaFlags;

    /**
     * Both renderers start over the whole GL view (0, 0, 100, 100 in percent); setCallViewsVisible
     * later moves the local one.
     */
    public VideoRenderer.Callbacks localRenderer;
    public VideoRenderer.Callbacks remoteRenderer;

    /**
     * Read once when the controller is built and used as playRingtone's Context, so if it was null
     * then, the ringtone path throws inside the try, is reported, and null is returned.
     */
    public MainActivity mainActivity = SessionManager.getInstance().activity;

    public MediaCallController(MediaCallActivity activity) {
        this.activity = activity;
    }


    /**
     * With notify true the signaling side is told first that the call ended; a failure there is
     * reported but the session teardown still runs.
     */
    public void releaseResources(boolean notify) {

        if (notify)
        {
            try
            {
                if (callState != null) {
                    callState.notifyCallEnded();
                }
            }
            catch (Exception ex)
            {
                CrashReporter.instance.report(ex, true);
            }
        }

        if (session != null) {
            // Each resource sits in its own try so one failing close does not stop the rest, and
            // each field is nulled after release.
            synchronized (session) {
                try {
                    try {
                        if (session.audioManager != null) {
                            session.audioManager.close();
                            session.audioManager = null;
                        }
                    } catch(Exception ex){}
                    try {
                        if (session.ringtonePlayer != null) {
                            try {
                                // release runs in finally so the player is freed even when stop
                                // throws, for example on a player that never started.
                                session.ringtonePlayer.stop();
                            } finally {
                                session.ringtonePlayer.release();
                                session.ringtonePlayer = null;
                            }
                        }
                    } catch(Exception ex){}
                    try {
                        if (session.peerConnection != null) {
                            session.peerConnection.close();
                            session.peerConnection.dispose();
                            session.peerConnection = null;
                        }
                    } catch(Exception ex){}
                    try {
                        if (session.videoSource != null) {
                            session.videoSource.stop();
                            session.videoSource.dispose();
                            session.videoSource = null;
                        }
                    } catch(Exception ex){}
                    try {
                        // The factory is disposed last, after the peer connection and video source
                        // above.
                        if (session.peerConnectionFactory != null) {
                            session.peerConnectionFactory.dispose();
                            session.peerConnectionFactory = null;
                        }
                    } catch(Exception ex){}
                } catch (Throwable ex) {
                    CrashReporter.instance.reportError(ex);
                }
            }//end of synchronized block
        }
    }

    public void startCall(Long pendingCallId) throws JSONException {
        // Passing false tears down a previous session without sending a call-ended signal.
        releaseResources(false);
        callState = new CallSignaling(pendingCallId);
        sessionConfig = new MediaConfigFactory();
        try {
            // A failure here is only printed; config is then left unassigned and passed to
            // CallScreen as it is.
            sessionConfig.config = sessionConfig.createConfig();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        mediaFlags = callState.buildMediaTypes(activity.callType);

        /* Create OpenGL Video rendering context */

        GLSurfaceView vsv = (GLSurfaceView) activity.findViewById(R.id.glview_call);
        // OpenGL ES 2 context with 8 bits each of red, green, blue and alpha, a 16-bit depth
        // buffer and no stencil buffer.
        vsv.setEGLContextClientVersion(2);
        vsv.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        VideoRendererGui.setView(vsv, new Runnable() {
            @Override
            public void run() {
            }
        });

        remoteRenderer = VideoRendererGui.create(0, 0, 100, 100,
                RendererCommon.ScalingType.SCALE_ASPECT_BALANCED, false);

        // The local view is mirrored (last argument true) and fills its area, while the remote
        // view uses balanced aspect scaling.
        localRenderer = VideoRendererGui.create(0, 0, 100, 100,
                RendererCommon.ScalingType.SCALE_ASPECT_FILL, true);

        session = new CallScreen(activity, localRenderer, remoteRenderer, sessionConfig.config, callState, mediaFlags, this);

        // Back references let the signaling side reach the screen and this controller; callActive
        // is set only after they are linked.
        callState.callScreen = session;
        callState.webRtcClient = this;
        callState.callActive = true;


        // Only these two call types send the mediaCall message, with the target id as a string and
        // the call type as callStatus; a call type outside the four listed binds no views at all.
        if ("CRA".equals(activity.callType) || "CRV".equals(activity.callType)) {
            callState.targetUserId = activity.person.userId;
            String callType = activity.callType;

            Long targetUserId = callState.targetUserId;
            JSONObject jsonMap = new JSONObject();
            jsonMap.put("mtype", "mediaCall");
            jsonMap.put("targetUserId", String.valueOf(targetUserId));
            jsonMap.put("callStatus", callType);
            callState.socket.dispatchMessage(jsonMap, false, -1);
            activity.bindCallViews(mediaFlags, false, false);
        }
        else if ("CAA".equals(activity.callType) || "CAV".equals(activity.callType)) {
            activity.bindCallViews(mediaFlags, true, false);
        }

    }


    /**
     * Plays the dial tone for outgoing calls or the ringtone for incoming ones.
     *
     * @return the player, or null when the ringer is not in normal mode or no player could be created
     */
    public MediaPlayer playRingtone() {
        // Paths: a ringer not in normal mode returns null; "CRA"/"CRV" loop the raw dial tone;
        // otherwise the default ringtone URI is tried as data source, then MediaPlayer.create on
        // the system default ringtone, then a bare player.
        MediaPlayer mediaPlayer = null;
        Uri defaultRingtoneUri = null;
        boolean createdOk = false;
        try {

            AudioManager audioManager = (AudioManager) mainActivity.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null && AudioManager.RINGER_MODE_NORMAL == audioManager.getRingerMode()) {
                if ("CRA".equals(activity.callType) ||
                        "CRV".equals(activity.callType)) {
                    mediaPlayer = MediaPlayer.create(mainActivity, R.raw.dial_tone);
                    if (mediaPlayer == null) {
                        return null;
                    }
                    mediaPlayer.setLooping(true);
                } else {
                    mediaPlayer = new MediaPlayer();
                    try {
                        defaultRingtoneUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    } catch (Exception ex) {
                        // without a uri the system default ringtone is used below
                    }
                    if (defaultRingtoneUri != null) {
                        try {
                            mediaPlayer.setDataSource(mainActivity, defaultRingtoneUri);
                            // createdOk marks that only setDataSource ran, so prepare is still
                            // needed; MediaPlayer.create returns a player that is already
                            // prepared.
                            createdOk = true;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (!createdOk) {
                        mediaPlayer.release();
                        mediaPlayer = MediaPlayer.create(mainActivity, Settings.System.DEFAULT_RINGTONE_URI);

                    }
                    if (mediaPlayer == null) {
                        mediaPlayer = new MediaPlayer();
                    }

                    // With the ring stream volume at zero the player is returned without being
                    // started.
                    if(audioManager.getStreamVolume(AudioManager.STREAM_RING)!=0) {
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                        mediaPlayer.setLooping(true);
                        if (createdOk) {
                            mediaPlayer.prepare();
                        }
                    } else {
                        return mediaPlayer;
                    }
                }
                mediaPlayer.start();
            }
        } catch (Throwable ex) {
            // The method still returns whatever player was assigned before the failure, which may
            // be unstarted.
            CrashReporter.instance.report(ex, true);
        }
        return mediaPlayer;
    }

    /**
     * notifyCallResult passes true here, so the first branch is the connected layout: remote fills
     * the view and local becomes a 28 by 24 percent inset at 70, 2, in the upper right.
     */
    public void setCallViewsVisible(boolean audioCall) {
        if (audioCall) {
            VideoRendererGui.update(remoteRenderer, 0, 0, 100, 100,
                    RendererCommon.ScalingType.SCALE_ASPECT_BALANCED, false);
            VideoRendererGui.update(localRenderer, 70, 2, 28, 24,
                    RendererCommon.ScalingType.SCALE_ASPECT_FILL, true);

            // For "CAA" or "CRA" the label gets the audio text; other call types hide the whole
            // top bar instead.
            boolean isAudioCall = "CAA".equals(activity.callType)
                    || "CRA".equals(activity.callType);

            TextView callTypeText = (TextView) activity.findViewById(R.id.media_call_type);
            if (isAudioCall) {
                callTypeText.setText(StringUtils.getString(R.string.media_call_type_audio));
            } else {
                View callLayout  =  activity.findViewById(R.id.media_call_top_bar);
                callLayout.setVisibility(View.GONE);
            }

            // The reject layout and the accept button's container are hidden once this layout is
            // applied.
            activity.findViewById(R.id.media_call_reject_layout).setVisibility(View.GONE);
            ((View) activity.findViewById(R.id.media_call_sender_accept).getParent()).setVisibility(View.GONE);
        } else {
            VideoRendererGui.update(remoteRenderer, 0, 0, 100, 100,
                    RendererCommon.ScalingType.SCALE_ASPECT_BALANCED, false);
            VideoRendererGui.update(localRenderer, 0, 0, 100, 100,
                    RendererCommon.ScalingType.SCALE_ASPECT_FILL, true);
            activity.findViewById(R.id.media_call_top_bar).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the UI thread, and only when activity is set. On success the ringtone is stopped but
     * not released, which is left to releaseResources; on failure a toast asks to retry.
     */
    public void notifyCallResult(final boolean success) {

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (success) {
                        try {
                            if (session.ringtonePlayer != null) {
                                session.ringtonePlayer.stop();
                            }
                            // The second argument is true on the answering side.
                            activity.bindCallViews(mediaFlags, session.incoming, true);
                            setCallViewsVisible(success);
                        } catch(Throwable ex){
                            CrashReporter.instance.report(ex, true);
                        }
                    }
                    else
                        activity.showToast("Please retry connecting");
                }
            });
        }
    }

}
