/*
 * When the warning dialog that MessageRunnable opens for event 408 is dismissed, the dialog is
 * closed and the request helper runs task 104 on the screen's member list for that event's user.
 * It passes along whether the camera flag was on. Failures in either step are reported, not
 * thrown.
 */
package app.broadcast.ui;

import android.content.DialogInterface;

import com.mobile.eris.activity.MainActivity;

import app.support.CrashReporter;

public class DismissConfirmListener implements DialogInterface.OnDismissListener {
    public final MessageRunnable runnable;
    /**
     * Set by the 408 handler from the first "|" token of the payload; it is true only when that
     * token is "true".
     */
    public final boolean cameraOn;

    public DismissConfirmListener(MessageRunnable runnable, boolean cameraOn){
        this.runnable = runnable;
        this.cameraOn = cameraOn;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try{
            if (dialog != null) {
                dialog.dismiss();
            }
            try {
                // action 104 on the stream controller for this user
                MainActivity.appManager.requestHelper.executeTask(runnable.owner.screen.memberList, 104, true,
                        runnable.userId, cameraOn);
            } catch (Throwable ex) {
                CrashReporter.instance.report(ex, true);
            }

        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }
}
