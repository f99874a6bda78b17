/*
 * Dismiss listener built with a GiftDialogController; its constructor and onDismiss do nothing.
 */
package app.broadcast.ui;

import android.content.DialogInterface;

public class DialogDismissListener implements DialogInterface.OnDismissListener {

    public DialogDismissListener(GiftDialogController owner)
    {

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }
}
