/*
 * Dialog button handler that only dismisses the dialog it is attached to.
 */
package app.account.ui;

import android.content.DialogInterface;

public class CloseDialogListener implements DialogInterface.OnClickListener {
    public CloseDialogListener(final DiamondDialog accountFragment) {}

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
