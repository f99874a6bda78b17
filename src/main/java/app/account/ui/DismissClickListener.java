/*
 * A dialog button handler that only dismisses its dialog; it does not keep the report passed in.
 */
package app.account.ui;

import android.content.DialogInterface;

public class DismissClickListener implements DialogInterface.OnClickListener {

    public DismissClickListener(AbuseReportDialog report) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
