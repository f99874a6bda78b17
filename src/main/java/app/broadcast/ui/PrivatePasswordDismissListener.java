/*
 * Dialog button handler that dismisses the dialog it is attached to, whichever button was pressed.
 */
package app.broadcast.ui;

import android.content.DialogInterface;

public class PrivatePasswordDismissListener implements DialogInterface.OnClickListener {

    public PrivatePasswordDismissListener(BroadcastListFragment parent) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
