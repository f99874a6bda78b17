package app.broadcast.ui;

import android.content.DialogInterface;

/**
 * Closes the dialog whichever button is pressed. The holder argument is not kept.
 */
public class DismissClickListener5 implements DialogInterface.OnClickListener {

    public DismissClickListener5(BroadcastScreen broadcastHolder) {
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
