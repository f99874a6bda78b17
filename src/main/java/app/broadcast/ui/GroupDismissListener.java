/*
 * Dialog button handler that only dismisses the dialog. The adapter is ignored.
 */
package app.broadcast.ui;

import android.content.DialogInterface;

public class GroupDismissListener implements android.content.DialogInterface.OnClickListener {

    public GroupDismissListener(GroupListAdapter adapter) {
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}
