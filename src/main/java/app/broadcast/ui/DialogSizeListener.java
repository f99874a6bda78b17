/*
 * When the gift dialog is shown, sizes its window to the stored height and to 70% of the screen
 * width, offset by 15%, then mutes the activity's players and starts audio recording. The recorder
 * is created on the first show only, with a length in seconds equal to a tenth of the progress
 * bar's max. Errors are reported instead of thrown.
 */
package app.broadcast.ui;

import android.content.DialogInterface;
import android.graphics.Point;
import android.view.Window;
import android.view.WindowManager;

import app.media.CallMediaRecorder;
import app.support.CrashReporter;

public class DialogSizeListener implements DialogInterface.OnShowListener {

    public final WindowManager.LayoutParams params;
    public final int height;
    public final Point screenSize;
    public final Window window;
    public final GiftDialogController dialog;

    @Override
    public void onShow(DialogInterface dialog1) {
        try {
            params.height = height;
            // For a 1080 px wide screen this gives a width of 756 and an x of 162.
            params.width = (int) Math.round(screenSize.x *.7);
            params.x = (int) Math.round(screenSize.x *.15);
            window.setAttributes(params);
            if(dialog.recorder == null) {
                // A progress max of 300 gives 30 seconds, passed to the recorder as 30000 ms in
                // both arguments.
                int recordingTime = dialog.progressBar.getMax()/10;
                dialog.recorder = new CallMediaRecorder(recordingTime * 1000, recordingTime * 1000);
            }
            dialog.activity.setPlayersMuted(true);
            dialog.recorder.startAudioRecording();
        }catch (Exception ex){
            CrashReporter.instance.report(ex, false);
        }
    }

    public DialogSizeListener(GiftDialogController dialog, WindowManager.LayoutParams params, int height, Point screenSize, Window window) {
        this.dialog = dialog;
        this.params = params;
        this.height = height;
        this.screenSize = screenSize;
        this.window = window;
    }
}
