/*
 * Dismisses the dialog whose button was clicked and reports any failure to the crash reporter
 * instead of throwing.
 */
package app.broadcast.ui;

import android.content.DialogInterface;

import app.support.CrashReporter;

public class DialogDismissClickListener implements DialogInterface.OnClickListener {

    /** {@inheritDoc}
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int m) {
        try {
            dialog.dismiss();
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

    /**
     * The owner argument is ignored, so the listener keeps no state.
     */
    public DialogDismissClickListener(WordGameBroadcast owner) {
    }
}
