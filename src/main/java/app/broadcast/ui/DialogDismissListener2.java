package app.broadcast.ui;

import android.content.DialogInterface;

/**
 * Closes the dialog on any button. The screen argument is not stored.
 */
public class DialogDismissListener2 implements android.content.DialogInterface.OnClickListener {

    public DialogDismissListener2(BroadcastScreen screen) {
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}
