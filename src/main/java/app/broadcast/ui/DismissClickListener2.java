package app.broadcast.ui;

import android.content.DialogInterface;

/**
 * Button handler that only dismisses the dialog. The fragment argument is not kept.
 */
public class DismissClickListener2 implements DialogInterface.OnClickListener {

    public DismissClickListener2(BroadcastListFragment parent) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
