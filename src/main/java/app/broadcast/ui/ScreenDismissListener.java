/*
 * Dialog button handler that only dismisses the dialog. The screen passed to the constructor is
 * ignored.
 */
package app.broadcast.ui;

import android.content.DialogInterface;

public class ScreenDismissListener implements android.content.DialogInterface.OnClickListener {

    public ScreenDismissListener(BroadcastScreen screen) {
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}
