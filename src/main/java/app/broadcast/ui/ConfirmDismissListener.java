/*
 * Dialog button handler that only dismisses the dialog; the WordGameBroadcast argument is not
 * kept.
 */
package app.broadcast.ui;

import android.content.DialogInterface;

public class ConfirmDismissListener implements DialogInterface.OnClickListener {
    public ConfirmDismissListener(WordGameBroadcast host) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
