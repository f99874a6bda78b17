/*
 * Closes the dialog whose button was pressed and does nothing else; the host argument is ignored.
 */
package app.account.ui;

import android.content.DialogInterface;

public class DialogDismissListener implements DialogInterface.OnClickListener {

    public DialogDismissListener(ProfileTags host) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
