/*
 * Dialog button listener that only dismisses the dialog; the BroadcastEventHandler passed in is
 * not kept.
 */
package app.broadcast.ui;

import android.content.DialogInterface;

public class DismissClickListener implements DialogInterface.OnClickListener {

    public DismissClickListener(BroadcastEventHandler owner){

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
