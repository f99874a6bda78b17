/*
 * Closes the dialog held in appUpdateDialog without changing any preference; the field may hold
 * either the update prompt or the new-app prompt.
 */
package app.notification;

import android.content.DialogInterface;

public class DismissUpdateListener implements DialogInterface.OnClickListener {
    public final AppPromptDialogs dialogs;

    public DismissUpdateListener(AppPromptDialogs dialogs)
    {
        this.dialogs = dialogs;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialogs.appUpdateDialog.dismiss();
    }
}
