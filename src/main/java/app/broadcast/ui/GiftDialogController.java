/*
 * Drives the audio-gift flow of a live broadcast. The constructor routes touch events on the
 * trigger view to a RecordTouchListener bound to this controller, and sendGift finishes the flow
 * using the dialog, timer, recorder and progress bar held in the public fields. sendGift uses
 * dialog, recorder and progressBar without null checks.
 */
package app.broadcast.ui;

import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.mobile.eris.activity.LiveVideoBroadcastActivity;

import java.util.Timer;

import app.api.mapper.AppState;
import app.media.CallMediaRecorder;
import app.model.GiftItem;

public class GiftDialogController {

    public LiveVideoBroadcastActivity activity;
    public Timer timer;
    public AlertDialog dialog;
    public ProgressBar progressBar;
    public boolean isRecording = false;
    public CallMediaRecorder recorder;
    public ImageView triggerView;
    public Long pendingId = null;
    public long startTime;

    public GiftDialogController(LiveVideoBroadcastActivity activity, ImageView triggerView) {
        this.activity = activity;
        this.triggerView = triggerView;
        triggerView.setOnTouchListener(new RecordTouchListener(this));
    }

    /**
     * Closes the dialog, stops the timer and unmutes the players, then builds a GiftItem of type
     * BAM from the recorded file. The duration is the progress divided by ten in integer division,
     * so a progress of 57 gives "5".
     */
    public static void sendGift(final GiftDialogController controller) {
        controller.dialog.dismiss();
        if (controller.timer != null) {
            controller.timer.cancel();
        }
        controller.timer = null;
        controller.activity.setPlayersMuted(false);
        new Thread(new PendingUpdateTask(controller)).start();
        String filePath = controller.recorder.audioFile.getAbsolutePath();
        String amount = String.valueOf(Math.round(controller.progressBar.getProgress() / 10));
        GiftItem item = new GiftItem();
        item.requestId = String.valueOf(AppState.instance.settings.parseSetting(AppState.instance.settings.defaultPage));
        item.type = "BAM";
        item.duration = amount;
        item.image = filePath;
        controller.activity.screen.setBottomLayoutVisible("gift", false);
        controller.activity.screen.giftPanel.showGiftPopup(item, filePath, item.requestId, new InfoLayoutClearer(controller));
    }
}
