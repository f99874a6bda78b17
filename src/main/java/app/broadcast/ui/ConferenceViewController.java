/*
 * Builds and tears down the conference panel of a live broadcast: a grid of six speaker slots,
 * made by addItemsToRow, placed over the video and filled from the joiner list held by
 * broadcastController.memberList. The host turns the panel on or off and announces the state to
 * the room as event 445. Viewers follow that state through onMessageReceived, which calls
 * enableConference or removeConferenceView. refreshParticipants rebuilds every slot from the
 * joiner list, while setParticipantMuted, muteSelf and unmuteSelf change only the speaking pulse
 * and the audio state. Several entry points catch every exception and pass it to CrashReporter
 * instead of rethrowing.
 */
package app.broadcast.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.custom.CirclePulsator;

import app.api.mapper.AppState;
import app.image.LayoutUtils;
import app.model.Session;
import app.model.User;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ConferenceViewController {

    public LiveVideoBroadcastActivity activity;
    /**
     * Owner of the shared broadcast state read here: member list, current user, API client, gift
     * panel, word game and viewer tracker.
     */
    public BroadcastScreen broadcastController;
    /**
     * Inflated panel; null before the first show and after each removal, which is what the null
     * checks in refreshParticipants and setParticipantMuted rely on.
     */
    public RelativeLayout conferenceView;

    /**
     * True while the panel is on; it is set before the host broadcasts so the event carries true,
     * and cleared before the removal broadcast so that one carries false.
     */
    public boolean conferenceEnabled;
    /**
     * Holds the current user's started flag, captured when the host shows the panel; when it was
     * false the camera is paused on show and unpaused on removal. It keeps its old value when
     * currentUser is null.
     */
    public boolean wasPaused;

    /**
     * Read once at construction, so a later mode change on broadcastController is not seen here.
     */
    public boolean isHost;

    public ConferenceViewController(final LiveVideoBroadcastActivity activity, final BroadcastScreen broadcastController){
        this.activity = activity;
        this.broadcastController = broadcastController;

        this.isHost = broadcastController.isHostMode();
    }

    public final void showConferenceView(){
        try {
            RelativeLayout itemsLayout = (RelativeLayout) activity.findViewById(R.id.broadcast_items_layout);
            conferenceView = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.broadcast_conference_view, null);
            // Index 0 puts the panel first among the layout's children, so siblings added later
            // are drawn above it.
            itemsLayout.addView(conferenceView, 0);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            conferenceView.setLayoutParams(layoutParams);
            // Places the panel 15dp below the broadcast's top bar.
            conferenceView.setY(LayoutUtils.dpToPx(activity, 15) + broadcastController.getTopBarHeight());

            LinearLayout row1 = (LinearLayout) conferenceView.findViewById(R.id.broadcat_conference_row1);
            LinearLayout row2 = (LinearLayout) conferenceView.findViewById(R.id.broadcat_conference_row2);

            int itemsPerRow = 3;

            // Two rows of three slots; row index 1 makes the second row's counters 4 to 6.
            addItemsToRow(row1, itemsPerRow, 0);
            addItemsToRow(row2, itemsPerRow, 1);

            conferenceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Consumes clicks so they don't reach the views below
                }
            });

            // Set before sendEnabledState so the host's broadcast reports true.
            conferenceEnabled = true;

            if(isHost) {
                TextView stopConferenceBtn = (TextView) conferenceView.findViewById(R.id.broadcast_stop_conference);
                stopConferenceBtn.setVisibility(ImageView.VISIBLE);
                stopConferenceBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeConferenceView();
                    }
                });

                // The assignment stores started in wasPaused; the camera is paused only when the
                // broadcast isn't started, and removeConferenceView undoes that pause only in the
                // same case.
                if (broadcastController.currentUser != null && !(wasPaused = broadcastController.currentUser.started))
                    broadcastController.setCameraPaused(true);

                sendEnabledState();
            }

            // Runs for host and viewers alike, after the panel is attached.
            broadcastController.memberList.refreshSlots();
        }
        catch (Exception ex){
            CrashReporter.report(ex, true);
        }
    }

    public boolean isConferenceActive(){
        // Requires both that the panel is on and that the member list reports this user as joined.
        return conferenceEnabled && broadcastController.memberList.hasSelfJoined();
    }

    /**
     * This sends <co_action>enabledisable</co_action><co_enabled>true|false</co_enabled> to the
     * current room as event 445, the format onMessageReceived parses. broadcastController.currentUser
     * must be non-null here.
     */
    public final void sendEnabledState(){
        StringBuffer sb = new StringBuffer()
                .append("<co_action>").append("enabledisable").append("</co_action>")
                .append(new StringBuilder().append("<co_enabled>").append(conferenceEnabled).append("</co_enabled>").toString())
                ;

        // The room id comes from apiClient.screen.currentUser, while the flag below is written to
        // broadcastController.currentUser.
        broadcastController.apiClient.dispatchEvent(broadcastController.apiClient.screen.currentUser.roomId, sb.toString(), 445);

        // Keeps flagC on the current user in step with the state just broadcast.
        broadcastController.currentUser.flagC = this.conferenceEnabled;
    }

    public void onMessageReceived(String text){
        try{
            String action = LayoutUtils.extractBetweenMarkers(text, "<co_action>");

            // Messages with any other action are ignored.
            if("enabledisable".equals(action)){
                // Only viewers act on the state; the host sets its own before sending.
                if(!isHost){
                    // Anything but the exact string true turns the conference off.
                    this.conferenceEnabled = "true".equals(LayoutUtils.extractBetweenMarkers(text, "<co_enabled>"));
                    broadcastController.currentUser.flagC = this.conferenceEnabled;

                    if(this.conferenceEnabled)
                        enableConference();
                    else
                        removeConferenceView();
                }
            }
        }
        catch (Exception ex){
            CrashReporter.report(ex, true);
        }
    }

    public void enableConference(){
        // Read before the host branch runs; a non-empty timer list on viewerTracker delays the
        // rebuild by two seconds.
        boolean countdownActive = !broadcastController.viewerTracker.timers.isEmpty();

        // The host closes the gift panel and word game, clears the joiners and clears any
        // face-filter overlay before the panel is rebuilt.
        if(isHost){
            if(broadcastController.giftPanel.isOpen())
                broadcastController.giftPanel.close(false, true, null);

            if(broadcastController.getWordGame().gameActive)
                broadcastController.getWordGame().closeGame(true);

            broadcastController.memberList.clearJoiners();

            if(broadcastController.faceFilterManager != null && broadcastController.faceFilterManager.detecting)
                broadcastController.faceFilterManager.clearOverlay(false);
        }

        if(countdownActive){
            // Handler() binds to the calling thread's looper; the rebuild itself is then handed to
            // the UI thread through runOnUiThread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            removeConferenceView();
                            showConferenceView();
                        }
                    });
                }
            }, 2000);
        }
        else{
            // Remove-then-show builds a fresh panel; for the host, an already attached panel
            // causes a disabled broadcast followed by an enabled one.
            removeConferenceView();
            showConferenceView();
        }
    }

    public void removeConferenceView(){
        try{
            // The parent check makes repeated calls do nothing once the panel is detached.
            if(conferenceView != null && conferenceView.getParent() != null){
                setMicrophoneMuted(true);

                ((RelativeLayout) conferenceView.getParent()).removeView(conferenceView);

                conferenceView = null;
                // Cleared before refreshSlots and sendEnabledState so both see the conference as
                // off.
                conferenceEnabled = false;

                broadcastController.memberList.refreshSlots();

                // Players are removed by each joiner's endTime before the host clears the list; a
                // viewer keeps its joiner list.
                for (Session participant : broadcastController.memberList.joiners) activity.removePlayer(participant.endTime);

                if(isHost) {
                    broadcastController.memberList.clearJoiners();

                    // Undoes the pause from showConferenceView only when the broadcast wasn't
                    // started at that time.
                    if (!wasPaused)
                        broadcastController.setCameraPaused(false);

                    sendEnabledState();
                }

                resetMicrophoneIcon();
            }
        }
        catch (Exception ex){
            CrashReporter.report(ex, true);
        }
    }

    public final void resetMicrophoneIcon(){
        try {
            ImageView microphoneIcon = (ImageView) activity.findViewById(R.id.broadcast_microphone_icon);
            CirclePulsator microphonePulsator = (CirclePulsator) activity.findViewById(R.id.broadcast_microphone_pulsator);
            microphonePulsator.stop();
            microphonePulsator.setVisibility(ImageView.GONE);

            // Red border when the current user's flagA is set; green otherwise, including when
            // there is no current user.
            microphoneIcon.setBackgroundDrawable(broadcastController.currentUser != null && broadcastController.currentUser.flagA ?
                    activity.getResources().getDrawable(R.drawable.circle_background_transparent_redborder) :
                    activity.getResources().getDrawable(R.drawable.circle_background_transparent_greenborder)
            );

            // Applies the mute state without starting the toolbar pulse.
            muteSelf(false);
        }
        catch (Exception ex){
            CrashReporter.reportError(ex);
        }

    }

    /**
     * Rebuilds every slot from scratch. Each item tagged ci is reset to the placeholder, then
     * given the first joiner, in ItemIdComparator order, whose endTime isn't already shown and
     * whose owner is set. With three such joiners, slots 1 to 3 show them and slots 4 to 6 keep
     * the placeholder; joiners beyond the slot count stay hidden. Does nothing while the panel is
     * absent.
     */
    public final void refreshParticipants(){
        if(conferenceView != null) {
            // endTimes already placed, so one joiner fills at most one slot even when listed
            // twice.
            List<Long> addedUserList = new ArrayList<>();
            LinearLayout conferenceViewLayout = (LinearLayout) conferenceView.findViewById(R.id.broadcat_conference_view_layout);

            for (int z = 0; z < conferenceViewLayout.getChildCount(); z++) {
                if (conferenceViewLayout.getChildAt(z) instanceof LinearLayout) {
                    LinearLayout conferenceRowLayout = (LinearLayout) conferenceViewLayout.getChildAt(z);

                    for (int x = 0; x < conferenceRowLayout.getChildCount(); x++) {
                        View conferenceItem = conferenceRowLayout.getChildAt(x);

                        if ("ci".equals(conferenceItem.getTag())) {
                            ImageView conferenceItemPersonImg = (ImageView) conferenceItem.findViewById(R.id.broadcast_conference_item_person_img);
                            TextView conferenceItemPersonName = (TextView) conferenceItem.findViewById(R.id.broadcast_conference_item_person_name);
                            ImageView conferenceItemRemove = (ImageView) conferenceItem.findViewById(R.id.broadcast_conference_item_person_remove);
                            TextView conferenceItemCounter = (TextView) conferenceItem.findViewById(R.id.broadcast_conference_item_counter);

                            conferenceItemRemove.setVisibility(ImageView.GONE);
                            conferenceItemPersonName.setVisibility(TextView.GONE);
                            conferenceItemCounter.setVisibility(ImageView.GONE);
                            conferenceItemPersonImg.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_speak_person));
                            conferenceItemPersonImg.setTag(null);
                            // Empty slots let viewers request a join; the host gets no click
                            // handler on them.
                            conferenceItem.setOnClickListener(!isHost ? new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showJoinRequestDialog();
                                }
                            } : null);

                            CirclePulsator conferenceUserPulsator = (CirclePulsator) conferenceItem.findViewById(R.id.broadcast_conference_item_person_ripple);
                            conferenceUserPulsator.stop();

                            if(broadcastController.memberList.joiners != null && broadcastController.memberList.joiners.size() > 0){
                                if(broadcastController.memberList.joiners != null && broadcastController.memberList.joiners.size() > 0)
                                    Collections.sort(broadcastController.memberList.joiners, new ItemIdComparator(this));

                                for(Session session : broadcastController.memberList.joiners){
                                    if(!addedUserList.contains(session.endTime) && session.owner != null) {
                                        addedUserList.add(session.endTime);

                                        // The host may remove anyone; a viewer sees the remove
                                        // button only on its own slot.
                                        if(isHost || session.endTime.equals(AppState.instance.cache.userId)){
                                            conferenceItemRemove.setVisibility(ImageView.VISIBLE);
                                            conferenceItemRemove.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    removeUser(ConferenceViewController.this, session.endTime);
                                                }
                                            });
                                        }

                                        // Throws NullPointerException before the image load when
                                        // SessionManager has no activity; this method has no
                                        // catch, so the exception reaches the caller.
                                        Objects.requireNonNull(SessionManager.getInstance().activity);
                                        MainActivity.appManager.requestHelper.gifLoader.loadPersonImage(session.owner, "smallImage=true&circle=true", conferenceItemPersonImg,
                                                new String[]{"circle"});
                                        conferenceItemPersonName.setText(StringUtils.truncate(session.owner.token, 8, true));
                                        String idText = String.valueOf(session.endTime);
                                        // The last decimal digit indexes pastelColors, so endTime
                                        // 1234 gives index 4; updateSpeakingPulse uses the same
                                        // rule, so name and pulse share a color.
                                        int lastDigit = Integer.parseInt(idText.substring(idText.length() - 1));
                                        conferenceItemPersonName.setTextColor(activity.getResources().getColor(BroadcastEffects.pastelColors[lastDigit]));
                                        conferenceItemPersonName.setVisibility(TextView.VISIBLE);
                                        conferenceItemPersonName.setTag(session.owner);
                                        conferenceItem.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                broadcastController.openUserProfile(session.owner);
                                            }
                                        });

                                        conferenceItemCounter.setVisibility(TextView.VISIBLE);

                                        // maxAge equal to 1 marks the participant as speaking;
                                        // setParticipantMuted writes that same value.
                                        updateSpeakingPulse(session.endTime, conferenceUserPulsator, session.owner.maxAge != null && session.owner.maxAge == 1);

                                        // Stops after filling this slot so the next slot takes the
                                        // next joiner.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public boolean isEnabled(){
        return conferenceEnabled;
    }

    /**
     * Starts the pulse the first time and resumes it on later calls; speaking false pauses it. The
     * color follows the endTime's last digit.
     */
    public final void updateSpeakingPulse(Long endTime, CirclePulsator pulsator, boolean speaking) {
        String idText = String.valueOf(endTime);
        int lastDigit = Integer.parseInt(idText.substring(idText.length() - 1));
        pulsator.setColor(activity.getResources().getColor(BroadcastEffects.pastelColors[lastDigit]));
        if (speaking) {
            if (!pulsator.isStarted())
                pulsator.start();
            else
                pulsator.resume();
        } else
            pulsator.pause();
    }

    /**
     * Finds the shown slot whose name tag is a User with userId equal to endTime, stores muted as
     * maxAge 1 or 0 so refreshParticipants keeps it, and runs the pulse when muted is true. A null
     * endTime throws once a filled slot is checked, and the error is reported.
     */
    public final void setParticipantMuted(Long endTime, boolean muted){
        try {
            if (conferenceView != null) {
                LinearLayout conferenceViewLayout = (LinearLayout) conferenceView.findViewById(R.id.broadcat_conference_view_layout);

                for (int z = 0; z < conferenceViewLayout.getChildCount(); z++) {
                    if (conferenceViewLayout.getChildAt(z) instanceof LinearLayout) {
                        LinearLayout conferenceRowLayout = (LinearLayout) conferenceViewLayout.getChildAt(z);

                        for (int x = 0; x < conferenceRowLayout.getChildCount(); x++) {
                            View conferenceItem = conferenceRowLayout.getChildAt(x);

                            if ("ci".equals(conferenceItem.getTag())) {
                                TextView conferenceItemPersonName = (TextView) conferenceItem.findViewById(R.id.broadcast_conference_item_person_name);
                                if (conferenceItemPersonName.getVisibility() == TextView.VISIBLE && conferenceItemPersonName.getTag() != null && conferenceItemPersonName.getTag() instanceof User) {
                                    User u = (User) conferenceItemPersonName.getTag();

                                    if (endTime.equals(u.userId)) {
                                        u.maxAge = muted ? 1 : 0;

                                        CirclePulsator pulsator = (CirclePulsator) conferenceItem.findViewById(R.id.broadcast_conference_item_person_ripple);
                                        updateSpeakingPulse(endTime, pulsator, muted);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex){
            CrashReporter.reportError(ex);
        }
    }

    public final void setMicrophoneMuted(boolean mute){
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The platform call gets the inverse of mute: passing true leaves the system microphone
        // unmuted, false mutes it.
        audioManager.setMicrophoneMute(!mute);
    }

    /**
     * Calls setConferenceMuted(false) on the broadcaster service, then setMicrophoneMuted(true),
     * and sets this user's slot flag to 1, which starts its pulse; unmuteSelf reverses each step.
     * triggerUI only drives the toolbar pulsator.
     */
    public void muteSelf(boolean triggerUI){
        try {
            if(activity.broadcasterService != null) activity.broadcasterService.setConferenceMuted(false);
            setMicrophoneMuted(true);
            setParticipantMuted(AppState.instance.cache.userId, true);

            if (triggerUI) {
                CirclePulsator microphonePulsator = (CirclePulsator) activity.findViewById(R.id.broadcast_microphone_pulsator);
                if (!microphonePulsator.isStarted())
                    microphonePulsator.start();
                else
                    microphonePulsator.resume();
            }
        }
        catch (Exception ex){
            CrashReporter.reportError(ex);
        }
    }

    public void unmuteSelf(boolean triggerUI){
        try {
            if(activity.broadcasterService != null) activity.broadcasterService.setConferenceMuted(true);
            setMicrophoneMuted(false);
            setParticipantMuted(AppState.instance.cache.userId, false);

            if (triggerUI) {
                CirclePulsator microphonePulsator = (CirclePulsator) activity.findViewById(R.id.broadcast_microphone_pulsator);
                // Only pauses; the pulsator stays visible.
                microphonePulsator.pause();
            }
        }
        catch (Exception ex){
            CrashReporter.report(ex, true);
        }
    }

    /**
     * Removes the joiner, clears its slot flag, then rebuilds the slots so the freed slot shows
     * the next joiner or the placeholder.
     */
    public static void removeUser(ConferenceViewController controller, Long endTime){
        try {
            controller.broadcastController.memberList.removeJoiner(endTime, true);
            controller.setParticipantMuted(endTime, false);
            controller.refreshParticipants();
        } catch (Exception ex) {
            CrashReporter.report(ex, true);
        }
    }

    /**
     * Creates itemNum slots, with each counter set to rowNum * itemNum + i + 1, so row 1 with
     * three items is numbered 4, 5 and 6. The ci tag is what refreshParticipants and
     * setParticipantMuted match.
     */
    public final void addItemsToRow(LinearLayout row, int itemNum, int rowNum){
        for(int i = 0; i < itemNum; i++){
            View conferenceItem = activity.getLayoutInflater().inflate(R.layout.broadcast_conference_item, null);

            RelativeLayout item = (RelativeLayout) conferenceItem.findViewById(R.id.broadcast_conference_item);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Equal weight splits the row evenly between slots.
            layoutParams.weight = 1.0f;
            item.setGravity(Gravity.CENTER);
            item.setLayoutParams(layoutParams);

            row.addView(conferenceItem);
            conferenceItem.setTag("ci");
            ((TextView)item.findViewById(R.id.broadcast_conference_item_counter)).setText(String.valueOf((rowNum * itemNum) + (i + 1)));

            if(!isHost) {
                conferenceItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showJoinRequestDialog();
                    }
                });
            }
        }
    }

    /**
     * Yes drops the user's current seat first when already joined, then requests a join; no only
     * dismisses. Nothing is shown while the activity is finishing.
     */
    public void showJoinRequestDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RoundedDialog);
        builder.setPositiveButton(StringUtils.getString(R.string.general_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(broadcastController.memberList.hasSelfJoined())
                    removeUser(ConferenceViewController.this, AppState.instance.cache.userId);

                broadcastController.requestJoin(true);

                dialog.dismiss();
            }
        }).setNegativeButton(StringUtils.getString(R.string.general_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setTitle(StringUtils.getString(R.string.general_confirmation));
        builder.setMessage(StringUtils.getString(R.string.broadcast_conference_request_ask_msg));
        if(!activity.isFinishing())
            builder.create().show();
    }

    /**
     * Centers a 100dp pulsator over muteMicrophone once; the relocated tag skips the math on later
     * calls. With the button at x 500, 40px wide and 100dp equal to 300px, X is 500 - (300 - 40) /
     * 2 = 370. Y also subtracts the gap between screen height and the video view's measured
     * height, so both views must already be measured.
     */
    public final void positionMicrophonePulsator(ImageView muteMicrophone) {
        CirclePulsator microphonePulsator = (CirclePulsator) activity.findViewById(R.id.broadcast_microphone_pulsator);
        if (microphonePulsator.getTag() == null) {
            int button_size = LayoutUtils.dpToPx(activity, 100);
            int menu_size = Math.abs(LayoutUtils.getScreenSize(activity).y - activity.findViewById(R.id.live_video_view).getMeasuredHeight());
            int[] param = new int[2];
            muteMicrophone.getLocationOnScreen(param);
            int X = param[0] - ((button_size - muteMicrophone.getMeasuredWidth()) / 2);
            int Y = param[1] - ((button_size - muteMicrophone.getMeasuredHeight()) / 2) - menu_size;

            microphonePulsator.setX(X);
            microphonePulsator.setY(Y);
            microphonePulsator.requestLayout();
            microphonePulsator.setTag("relocated");
        }
        microphonePulsator.setVisibility(CirclePulsator.VISIBLE);
    }
}
