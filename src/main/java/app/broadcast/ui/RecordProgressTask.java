/*
 * Drives the hold-to-record progress for GiftDialogController: each run of this TimerTask measures
 * the time since owner.startTime and does nothing for the first 200 ms. The first later run tags
 * triggerView with RS and posts to the UI thread the creation of a recorder dialog with a red
 * progress bar. Because of that tag, the dialog is built once. Later runs set the progress to
 * elapsed milliseconds divided by 100, and once it reaches the bar's maximum they post
 * GiftDialogController.sendGift to the UI thread.
 */
package app.broadcast.ui;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;

import app.image.LayoutUtils;
import app.support.CrashReporter;
import app.support.DateUtils;

import java.util.TimerTask;

public class RecordProgressTask extends TimerTask {

    public final GiftDialogController owner;

    public RecordProgressTask(GiftDialogController owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if(DateUtils.currentTimeMillis() - owner.startTime < 200)
            return;

        // The tag is set on the task's own thread before the post, so later runs skip this block.
        if(owner.triggerView.getTag() == null) {
            owner.triggerView.setTag("RS");

            owner.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int recorderHeight = LayoutUtils.dpToPx(owner.activity, 60);
                    int recorderMargin = LayoutUtils.dpToPx(owner.activity, 28);
                    Point screenSize = LayoutUtils.getScreenSize(owner.activity);

                    View recorderLayout = owner.activity.getViewFromLayout(R.layout.broadcast_audio_recorder, null);
                    owner.progressBar = (ProgressBar) recorderLayout.findViewById(R.id.broadcast_recorder_progress);
                    Drawable progressDrawable = owner.progressBar.getProgressDrawable().mutate();
                    // mutate gives this bar its own drawable state, so the red filter doesn't tint
                    // other bars sharing that drawable.
                    progressDrawable.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
                    owner.progressBar.setProgressDrawable(progressDrawable);

                    AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity, R.style.TransparentPopupDialog3);
                    builder.setView(recorderLayout);

                    if (!owner.activity.isFinishing()) {
                        owner.dialog = builder.create();
                        // No dimming behind the popup.
                        owner.dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        final Window window = owner.dialog.getWindow();
                        window.setBackgroundDrawable(owner.activity.getResources().getDrawable(R.drawable.rounded_background_black));

                        final WindowManager.LayoutParams wlp = window.getAttributes();

                        // Set the gravity of the Dialog to Left and Top
                        wlp.gravity = Gravity.LEFT | Gravity.TOP;
                        recorderLayout.measure(0, 0);
                        int[] param = new int[2];
                        owner.triggerView.getLocationOnScreen(param);
                        // Puts the dialog's top 88dp above the trigger's top; at density 2 with
                        // the trigger at 1500px, y is 1500 - 56 - 120 = 1324.
                        wlp.y = param[1] - recorderMargin - recorderHeight;
                        window.setAttributes(wlp);

                        owner.dialog.setOnDismissListener(new DialogDismissListener(owner));

                        owner.dialog.setOnShowListener(new DialogSizeListener(owner, wlp, recorderMargin, screenSize, window));

                        owner.dialog.show();
                    }

                    // Runs even when no dialog was created, resetting the bar.
                    owner.progressBar.setProgress(0);
                }
            });
        }

        // The dialog is created on the UI thread, so it may still be null on the run that posted
        // it, and progress starts on a later run.
        if (owner.dialog != null && owner.dialog.isShowing()) {
            long currentTimestamp = DateUtils.currentTimeMillis();
            long diffInMillis = currentTimestamp - owner.startTime;

            // One unit per 100 ms, so 2500 ms elapsed gives 25.
            int current = (int) diffInMillis / 100;

            owner.progressBar.setProgress(current);

            // ProgressBar clamps to its maximum, so this becomes true once the elapsed time
            // reaches max times 100 ms.
            if(owner.progressBar.getProgress() >= owner.progressBar.getMax()) {
                owner.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            GiftDialogController.sendGift(owner);
                        }
                        catch (Exception ex){
                            CrashReporter.report(ex, false);
                        }
                    }
                });
            }
        }
    }
}
