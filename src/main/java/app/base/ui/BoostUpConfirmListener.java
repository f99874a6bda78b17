/*
 * Dialog button handler that closes the dialog, then asks the shared request helper to run task 85
 * for the boost activity, passing the notice's message, its priority as text and its link.
 */
package app.base.ui;

import android.content.DialogInterface;

import com.mobile.eris.activity.BoostUpProfileActivity;
import com.mobile.eris.activity.MainActivity;

import app.model.Notice;
import app.support.CrashReporter;

public class BoostUpConfirmListener implements DialogInterface.OnClickListener {
    public final BoostUpProfileActivity activity;
    public final Notice data;


    public BoostUpConfirmListener(BoostUpProfileActivity activity, Notice data) {
        this.activity = activity;
        this.data = data;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        try {
            // The priority is concatenated with an empty string to turn it into a String, so a
            // priority of 3 is passed as "3".
            MainActivity.appManager.requestHelper.executeTask(activity, 85, true, data.message, data.priority + "", data.link);
        } catch (Exception exp) {
            CrashReporter.instance.report(exp, true);
        }
    }

}
