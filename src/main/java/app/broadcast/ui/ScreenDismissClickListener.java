/*
 * Dialog button handler that dismisses the dialog whichever button is pressed; the screen argument
 * is not kept.
 */
package app.broadcast.ui;

import android.content.DialogInterface;

public class ScreenDismissClickListener implements DialogInterface.OnClickListener {
    public ScreenDismissClickListener(BroadcastScreen host) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
