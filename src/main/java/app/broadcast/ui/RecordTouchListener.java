/*
 * Touch handler for a hold-to-record control that behaves one way during a conference and another
 * way otherwise. In a conference, pressing mutes the user and releasing unmutes, unless the press
 * came within 500 ms of the previous one, in which case the mute stays. Outside a conference,
 * pressing checks a user flag and the audio and storage permissions, then runs a
 * RecordProgressTask every 200 ms on the owner's timer. Releasing either cancels that timer and
 * shows a hint tooltip, or sends through GiftDialogController.sendGift when the trigger view's tag
 * is RS. All of this state lives on the GiftDialogController: pendingId, isRecording, startTime,
 * timer and the trigger tag.
 */
package app.broadcast.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.erra.dating.app.R;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.Timer;

import app.base.ui.BaseActivity;
import app.api.mapper.ActivityStack;
import app.support.StringUtils;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.DateUtils;

public class RecordTouchListener implements View.OnTouchListener {

	public final GiftDialogController owner;

	public boolean onTouch(View view, MotionEvent motionEvent) {
        try {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                if (owner.activity.screen.getConference().isConferenceActive()) {
                    // a second touch within 500 ms counts as a double tap
                    if (owner.pendingId != null && (DateUtils.currentTimeMillis() - owner.pendingId) <= 500) {
                        owner.isRecording = true;
                    } else
                        owner.isRecording = false;
                    // The time is stored on every press, so the next press is compared with this
                    // one.
                    owner.pendingId = DateUtils.currentTimeMillis();
                    owner.activity.screen.getConference().muteSelf(true);
                } else {
                    // A set flagA on the current user blocks recording with a toast. Returning
                    // false on ACTION_DOWN means this view receives no further events from that
                    // gesture.
                    if (owner.activity.screen.currentUser != null && owner.activity.screen.currentUser.flagA) {
                        owner.activity.showToast(StringUtils.getString(R.string.broadcast_media_msg_disabled));
                        return false;
                    }
                    // The tag is cleared so a release takes the null-tag branch, unless the tag is
                    // set while the press lasts.
                    owner.triggerView.setTag(null);
                    owner.startTime = DateUtils.currentTimeMillis();
                    int recordAudioResult = ContextCompat.checkSelfPermission(
                            ActivityStack.instance.getCurrentActivity(), Manifest.permission.RECORD_AUDIO);
                    int readStorageResult = ContextCompat.checkSelfPermission(
                            ActivityStack.instance.getCurrentActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
                    int writeStorageResult = ContextCompat.checkSelfPermission(
                            ActivityStack.instance.getCurrentActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    // All three permissions must be granted. The request also asks for CAMERA, and
                    // its callbacks do nothing, so the user has to press again after granting.
                    if (recordAudioResult != PackageManager.PERMISSION_GRANTED
                            || readStorageResult != PackageManager.PERMISSION_GRANTED
                            || writeStorageResult != PackageManager.PERMISSION_GRANTED) {
                        ActivityStack.instance.getCurrentActivity().requestPermission(new String[]{Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                new BaseActivity.PermissionCallback() {
                                    @Override
                                    public void onGranted() {
                                    }

                                    @Override
                                    public void onDenied() {

                                    }
                                });
                        return false;
                    }
                    // The timer is created lazily and reused while it is non-null. Each press adds
                    // a task that runs at once and then every 200 ms.
                    if (owner.timer == null)
                        owner.timer = new Timer();
                    owner.timer.scheduleAtFixedRate(new RecordProgressTask(owner), 0, 200);
                }
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP ||
                    motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                // In active mode both ACTION_UP and ACTION_CANCEL release the control.
                if (owner.activity.screen.getConference().isConferenceActive()) {
                    // isRecording, set by a double tap on press, keeps the user muted after
                    // release.
                    if (!owner.isRecording)
                        owner.activity.screen.getConference().unmuteSelf(true);
                } else {
                    // A null tag on release shows a 4000 ms tooltip, and the progress timer is
                    // cancelled and dropped, so the next press creates a new one.
                    if (owner.triggerView.getTag() == null) {
						AppUtils.showTooltip(owner.triggerView, StringUtils.getString(R.string.recording_action_info), Tooltip.Gravity.TOP, 4000);
                        if (owner.timer != null)
                            owner.timer.cancel();
                        owner.timer = null;
                    } else if ("RS".equals(owner.triggerView.getTag())) {
                        GiftDialogController.sendGift(owner);
                    }
                }
            }
            // Returning true consumes the gesture, so the release events still arrive here.
            return true;
		} catch (Throwable e1) {
			CrashReporter.instance.report(e1, true);
		}
		return false;
	}

	public RecordTouchListener(GiftDialogController view) {
		this.owner = view;
	}
}
