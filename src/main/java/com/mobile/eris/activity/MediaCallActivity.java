/*
 * Shows one audio or video call with another user. onCreate asks for camera, audio and network
 * permissions. When they are granted, it reads CALL_TYPE and PERSON from the extras, starts a
 * MediaCallController toward that user and records the call through updateCallState. bindCallViews
 * wires the accept, decline, block, mute, camera and chat buttons, and vibrates for some audio
 * calls. endCall and finish call each other, and callEnded is set first, so the nested finish goes
 * to super.finish instead of looping.
 */
package com.mobile.eris.activity;

import android.Manifest;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.erra.dating.app.R;
import com.mobile.eris.profile.UpdateUserFragment;

import app.account.ui.ProfileMenu;
import app.base.ui.BaseActivity;
import app.chat.photo.CallsPanel;
import app.api.mapper.ActivityStack;
import app.media.MediaCallController;
import app.model.User;
import app.support.StringUtils;
import app.support.CrashReporter;
import app.support.SessionManager;

import java.util.Map;

public class MediaCallActivity extends BaseActivity {
    /**
     * Taken from SessionManager when permissions are granted; bindCallViews uses it to reach the
     * shared appManager's image loader.
     */
    public MainActivity mainActivity = null;
    public String callType;
    public User person;
    /**
     * Set by onPause and onResume and returned by isPaused; finish also resets it to false.
     */
    public boolean paused = false;
    public boolean callEnded = false;
    public Vibrator vibrator = null;
    public CallsPanel callHelper;
    /**
     * Id returned when a non-ended call is recorded. It is kept only for CAV and CAA calls and is
     * used when the call ends to mark that record read.
     */
    public Long callTaskId = null;
    public MediaCallController callController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The layout is set only after every permission is granted, and a denial finishes the
            // activity.
            String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.MODIFY_AUDIO_SETTINGS};
            requestPermission(permissions, new BaseActivity.PermissionCallback() {
                @Override
                public void onGranted() {
                    try {
                        // getExtras() must be non-null and hold CALL_TYPE. Any failure in this
                        // block shows the exception message as a toast and is reported. With no
                        // PERSON extra, the call starts with a null target id.
                        setContentView(R.layout.activity_media_call);
                        mainActivity = SessionManager.getInstance().activity;
                        //Retrieve call type passed as extra argument
                        callType = getIntent().getExtras().getString("CALL_TYPE");
                        person = (User)getIntent().getExtras().getSerializable("PERSON");
                        callEnded = false;
                        callController = new MediaCallController(MediaCallActivity.this);
                        Long targetId = person != null? person.userId : null;
                        callController.startCall(targetId);
                        MediaCallActivity.this.callTaskId = null;
                        MediaCallActivity.this.callHelper = new CallsPanel();
                        updateCallState(MediaCallActivity.this, false);
                    }catch (Throwable ex){
                        showToast(ex.getMessage());
                        CrashReporter.instance.report(ex, true);
                    }
                }

                @Override
                public void onDenied() {
                    finish();
                }
            });
            this.callHelper = new CallsPanel();
        } catch (Throwable ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

    public User getPerson() {
        return person;
    }

    /**
     * Expects mediaConstraints to hold a "video" entry. When local is true, the accept row and the
     * reject options are shown; otherwise both are hidden and the media_call_out_calling text is
     * set.
     */
    public void bindCallViews(Map<String, Boolean> mediaConstraints, boolean local, boolean videoCall) {
        //Bind call views here
        boolean enabled = !"CRA".equals(callType) && !"CRV".equals(callType);
        if (!videoCall && enabled) {
            try {
                AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                boolean shouldVebrate = false;
                // Silent ringer mode skips vibration, while the vibrate and normal modes allow it.
                if (am != null && (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE || am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)) {
                    shouldVebrate = true;
                }
                if (shouldVebrate) {
                    // Under Vibrator.vibrate(pattern, repeat), the device waits 2000 ms, vibrates
                    // 1000 ms, pauses 3000 ms, vibrates 1000 ms, then repeats from index 0 until
                    // stopVibration cancels it.
                    long[] PATTERN = {2000, 1000, 3000, 1000};
                    //Vibration
                    vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(PATTERN, 0);
                }
            } catch (Exception e) {
                CrashReporter.instance.report(e, true);
            }
        }
        ImageView person = findViewById(R.id.media_call_receiver_person_img);
        ImageView declineButton = findViewById(R.id.media_call_sender_decline);
        ImageView acceptButton = findViewById(R.id.media_call_sender_accept);
        final TextView title = findViewById(R.id.media_call_app_title);
        ImageView switchCamera = findViewById(R.id.media_call_switch_camera);
        ImageView openChatUI = findViewById(R.id.media_call_open_chat);
        ImageView microphone = findViewById(R.id.media_call_microphone);
        TextView username = findViewById(R.id.media_call_profile_name);
        TextView profileLocation = findViewById(R.id.media_call_profile_location);
        final TextView typeText = findViewById(R.id.media_call_type);
        View rejectLayout = findViewById(R.id.media_call_reject_layout);
        if (local) {
            rejectLayout.setVisibility(View.VISIBLE);
            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        stopVibration();
                        ((View) acceptButton.getParent()).setVisibility(View.GONE);
                        typeText.setText(StringUtils.getString(R.string.general_wait));
                        callController.callState.decline();
                        updateCallState(MediaCallActivity.this,true);
                    } catch (Throwable e) {
                        CrashReporter.instance.report(e, true);
                    }
                }
            });
            ((View) acceptButton.getParent()).setVisibility(View.VISIBLE);
            typeText.setText(StringUtils.getString(R.string.media_call_in_calling));
            TextView blockPerson = findViewById(R.id.media_call_block_person);
            TextView diableAllCall = findViewById(R.id.media_call_reject_all_calls);
            blockPerson.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Blocks the user through ProfileMenu, then ends the call and records the
                    // ended state.
                    ProfileMenu.instance.setBlocked(getPerson().userId, true, null);
                    endCall();
                    updateCallState(MediaCallActivity.this,true);
                }
            });
            diableAllCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UpdateUserFragment fragment = new UpdateUserFragment();
                    // Writes RECEIVE_MEDIA_CALL as "false" through a fragment instance that is not
                    // attached here, then ends this call.
                    fragment.updateUserDataExternally("setting", "RECEIVE_MEDIA_CALL", "false");
                    endCall();
                    updateCallState(MediaCallActivity.this,true);
                }
            });
        } else {
            rejectLayout.setVisibility(View.GONE);
            ((View) acceptButton.getParent()).setVisibility(View.GONE);
            typeText.setText(StringUtils.getString(R.string.media_call_out_calling));
        }
        // Video calls show the video title and the camera switch, while audio calls hide the
        // switch's parent.
        if(mediaConstraints.get("video")){
            title.setText(StringUtils.getString(R.string.media_call_app_video, StringUtils.getString(com.tapjoy.sdk.R.string.app_name).toUpperCase()));
            ((View) switchCamera.getParent()).setVisibility(View.VISIBLE);
        }else {
            title.setText(StringUtils.getString(R.string.media_call_app_audio, StringUtils.getString(com.tapjoy.sdk.R.string.app_name).toUpperCase()));
            ((View) switchCamera.getParent()).setVisibility(View.GONE);
        }
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endCall();
                updateCallState(MediaCallActivity.this,true);
            }
        });
        switchCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    callController.session.switchCamera();
                } catch (Throwable e) {
                    CrashReporter.instance.report(e, true);
                }
            }
        });
        // The tag holds the state before each click. The first click calls toggleMicro(false),
        // sets the tag to true and shows the disabled icon. The second click calls
        // toggleMicro(true), sets it back to false and shows the enabled icon.
        microphone.setTag(false);
        microphone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    callController.session.toggleMicro((Boolean) microphone.getTag());
                    boolean mute = (boolean) microphone.getTag();
                    microphone.setTag(!mute);
                    if (!mute) {
                        microphone.setImageResource(R.drawable.icon_microphone_disabled);
                    } else {
                        microphone.setImageResource(R.drawable.icon_microphone_enabled);
                    }
                }catch (Throwable e){
                    CrashReporter.instance.report(e, true);
                }
            }
        });
        //Show chat screen
        openChatUI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the call screen is not first in ActivityStack, it moves one place earlier,
                // so index 2 becomes index 1. The whole task then goes to the back without ending
                // the call.
                int index = ActivityStack.instance.getActivityIndex(MediaCallActivity.class.getName(), null);
                //Get this activity and shuffle to previous place if possible
                if (index > 0){
                    //Remove this activity and add it at previous index
                    BaseActivity activity = ActivityStack.activities.get(index);
                    ActivityStack.activities.remove(index);
                    ActivityStack.activities.add(index-1, activity);
                }
                //Move to back task
                moveTaskToBack(true);
            }
        });
        //Load profile image
        mainActivity.appManager.requestHelper.gifLoader.loadPersonImage(getPerson(), "smallImage=true", person, new String[]{"circle"});
        //Bind the location and profile name if exist
        if (!StringUtils.isEmpty(getPerson().city)) {
            // The location view is filled only when city is non-empty; otherwise the layout's
            // text stays.
            profileLocation.setText(getPerson().city);
        }
        username.setText(StringUtils.formatName(getPerson().token, getPerson().age, getPerson().isSelf()));
    }

    /**
     * Ended calls always map to R. Otherwise CRV or CRA map to S, CAV or CAA map to M, and any
     * other type maps to X, which records nothing. For example, CRV with isEnded false records an
     * S video call and then clears the id. CAA records an M audio call and keeps the id, so a
     * later ended update marks that record read.
     */
    public static void updateCallState(MediaCallActivity activity, boolean isEnded) {
        try{
            boolean isVideo = ("CRV".equals(activity.callType) || "CAV".equals(activity.callType));
            char callState = isEnded ? 'R'
                    : ("CRV".equals(activity.callType) || "CRA".equals(activity.callType) ? 'S'
                    : ("CAV".equals(activity.callType) || "CAA".equals(activity.callType) ? 'M' : 'X'));
            if(callState != 'X') {
                if (callState == 'R'){
                    Long taskId = activity.callTaskId;
                    if (taskId != null) {
                        activity.callHelper.markCallRead(taskId);
                    }
                }else {
                    activity.callTaskId = activity.callHelper.recordCall(activity.getPerson(), callState, isVideo);
                    if(callState == 'S'){
                        activity.callTaskId = null;
                    }
                }
            }
        }catch (Exception ex){
            CrashReporter.instance.report(ex, true);
        }
    }

    /**
     * Clears the field after cancelling, so repeated calls do nothing.
     */
    public void stopVibration() {
        try {
            if (vibrator != null) {
                vibrator.cancel();
                vibrator = null;
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, false);
        }
    }

    /**
     * callEnded is set before releaseResources, so the finish call in finally goes straight to
     * super.finish. The activity closes even if the release throws.
     */
    public void endCall() {
        try {
            stopVibration();
            callEnded = true;
            if (this.callController != null) {
                this.callController.releaseResources(true);
            }
        } catch (Throwable ex) {
            CrashReporter.instance.report(ex, true);
        } finally {
            MediaCallActivity.this.finish();
        }
    }

    @Override
    public void finish() {
        // A call that has not ended goes through endCall, which sets callEnded and calls finish
        // again.
        if (!callEnded) {
            endCall();
        } else {
            super.finish();
        }
        paused = false;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen stops any ringing vibration but does not end the call.
        this.paused = true;
        stopVibration();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.paused = false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
