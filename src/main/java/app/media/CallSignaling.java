/*
 * Exchanges call signaling for one target user over the session's WebSocket. WebRTC session
 * descriptions and ICE candidates become JSON messages of type createOffer, createAnswer and
 * onicecandidate, and call status goes out as mediaCall messages with CAV, CAA or CAE.
 * buildMediaTypes turns a call-type code into the mediaTypes map, and decline, hangUp and the
 * profile response all read that map, so it has to run first. Request key 51 loads the target's
 * profile, and its response starts the media call through SessionManager.
 */
package app.media;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.socket.WebSocket;

import app.api.mapper.ApiMapper;
import app.model.ServerResult;
import app.model.User;
import app.network.RequestListener;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class CallSignaling implements CallScreen.CallListener, RequestListener {
    public WebSocket socket;
    public CallScreen callScreen;
    public Long targetUserId;
    public boolean initiated;
    public CallConnection connection;
    public boolean callActive = false;
    public Map<String,Boolean> mediaTypes;
    /**
     * The controller of the call screen, set when the call starts.
     */
    public MediaCallController webRtcClient;
    /**
     * Takes the WebSocket from the session activity and stores this instance in
     * socket.callSignaling, replacing any instance stored there before.
     */
    public CallSignaling(Long targetUserId) {
        WebSocket activeSocket = SessionManager.getInstance().activity.getWebSocket();
        this.socket = activeSocket;
        this.socket.callSignaling = this;
        this.targetUserId = targetUserId;
    }
    /**
     * Answers the incoming call: the caller is told the call type (CAV for video, CAA for audio)
     * as the call status, and this call counts as initiated.
     */
    public void decline() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("mtype", "mediaCall");
        obj.put("targetUserId", String.valueOf(targetUserId));
        // Needs buildMediaTypes to have run, otherwise mediaTypes is null and this throws. A
        // missing video entry counts as audio, so "CRV" gives CAV and an unknown code gives CAA.
        obj.put("callStatus", Boolean.TRUE.equals(mediaTypes.get("video")) ? "CAV" : "CAA");
        socket.dispatchMessage(obj, false, -1);
        initiated = true;
    }
    /**
     * Acts only when buildMediaTypes recognised the call type. It then starts a media call to
     * targetUserId with the CAV or CAA key and true, marks the screen as caller, starts it and
     * stops the ringtone.
     */
    public void hangUp() {
        if(mediaTypes != null && mediaTypes.get("video") != null){
            User user = new User();
            user.userId = targetUserId;
            String key = mediaTypes.get("video") ? "CAV" : "CAA";
            SessionManager.getInstance().startMediaCall(user, key, true);
            if(callScreen != null){
                callScreen.isCaller = true;
                callScreen.start();
                if(callScreen.ringtonePlayer != null){
                    callScreen.ringtonePlayer.stop();
                }
            }
        }

    }
    public void notifyCallEnded() throws JSONException {
        // CAE is sent only while callActive is true; with its default of false, nothing is sent.
        if (callActive) {
            JSONObject obj = new JSONObject();
            obj.put("mtype", "mediaCall");
            obj.put("targetUserId", String.valueOf(targetUserId));
            obj.put("callStatus", "CAE");
            socket.dispatchMessage(obj, false, -1);
        }
    }
    @Override
    public void onSessionDescription(SessionDescription desc) {
        try {
            if (callScreen != null) {
                // The caller's description goes out as an offer and the callee's as an answer.
                // Without a callScreen the description is dropped.
                if (callScreen.isCaller) {
                    sendOffer(desc);
                } else {
                    sendAnswer(desc);
                }
            }
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
    }
    public void sendAnswer(SessionDescription desc) throws JSONException {
        JSONObject obj = new JSONObject();
        JSONObject answerSDP = new JSONObject();
        answerSDP.put("type", "answer");
        // The SDP travels as a nested {type, sdp} object inside the message.
        answerSDP.put("sdp", desc.description);
        obj.put("mtype", "createAnswer");
        obj.put("targetUserId", String.valueOf(targetUserId));
        obj.put("answerSDP", answerSDP);
        socket.dispatchMessage(obj, false, -1);
    }
    @Override
    public void sendIceCandidate(IceCandidate candy) throws JSONException {
        JSONObject obj = new JSONObject();
        JSONObject candidate = new JSONObject();
        candidate.put("type", "candidate");
        // IceCandidate.sdp is sent under the key "candidate", next to the media line index and id
        // that name the media section it belongs to.
        candidate.put("sdpMLineIndex", candy.sdpMLineIndex);
        candidate.put("sdpMid", candy.sdpMid);
        candidate.put("candidate", candy.sdp);
        obj.put("mtype", "onicecandidate");
        obj.put("targetUserId", String.valueOf(targetUserId));
        obj.put("candidate", candidate);
        socket.dispatchMessage(obj, false, -1);
    }

    public void sendOffer(SessionDescription desc) throws JSONException {
        JSONObject obj = new JSONObject();
        JSONObject offerSDP = new JSONObject();
        offerSDP.put("type", "offer");
        offerSDP.put("sdp", desc.description);
        obj.put("mtype", "createOffer");
        obj.put("targetUserId", String.valueOf(targetUserId));
        obj.put("offerSDP", offerSDP);
        socket.dispatchMessage(obj, false, -1);
    }
    @Override
    public void onPostExecute(MainActivity activity, int requestKey, ServerResult result) throws JSONException {
        if (requestKey == 51) {
            if (result.success) {
                // Only the first parsed profile is used. startMediaCall gets false here, where
                // hangUp passes true.
                User targetUser = ApiMapper.parseProfiles(result.response)[0];
                if(targetUser != null && mediaTypes.get("video") != null){
                    String callType = mediaTypes.get("video") ? "CAV" : "CAA";
                    SessionManager.getInstance().startMediaCall(targetUser, callType, false);
                }
            }
        }
    }
    /**
     * Replaces mediaTypes on each call. CRA or CAA give audio only, CRV or CAV give audio and
     * video, and any other code leaves the map empty, which hangUp and onPostExecute skip.
     */
    public Map<String, Boolean> buildMediaTypes(String type){
        mediaTypes = new HashMap<>();
        if("CRA".equals(type) || "CAA".equals(type)){
            mediaTypes.put("audio", true);
            mediaTypes.put("video", false);
        } else if("CRV".equals(type) || "CAV".equals(type)){
            mediaTypes.put("audio", true);
            mediaTypes.put("video", true);
        }
        return mediaTypes;
    }
    @Override
    public String onPreExecute(MainActivity activity, int requestKey, Object... args) {
        String call = null;
        // Request 51 loads the target's profile: with args[0] = "42" the call is
        // <server_profile_loadlight>?profileId=42. Other keys yield null.
        if (requestKey == 51) {
            StringBuilder builder = new StringBuilder();
            builder.append(StringUtils.getString(R.string.server_profile_loadlight));
            builder.append("?profileId=");
            builder.append(args[0]);
            call = builder.toString();
        }
        return call;
    }
}
