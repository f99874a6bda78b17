/*
 * Dialog button handler that only dismisses the dialog. The fragment passed to the constructor is
 * ignored.
 */
package app.broadcast.ui;

import android.content.DialogInterface;

public class StreamDismissListener implements android.content.DialogInterface.OnClickListener {

    public StreamDismissListener(BroadcastListFragment fragment) {
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}
