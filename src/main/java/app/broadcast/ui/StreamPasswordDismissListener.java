/*
 * A dialog button listener that only dismisses the dialog; the screen passed to the constructor is
 * not stored.
 */
package app.broadcast.ui;

import android.content.DialogInterface;

public class StreamPasswordDismissListener implements DialogInterface.OnClickListener {

    public StreamPasswordDismissListener(BroadcastScreen broadcastHolder) {
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
