/*
 * Closes only the dialog held in verifyDialog; if the field is null when a click arrives, the
 * dismiss call throws NullPointerException.
 */
package app.notification;

import android.content.DialogInterface;

public class DismissVerifyListener implements DialogInterface.OnClickListener
{
    public final AppPromptDialogs dialogs;
    public DismissVerifyListener(AppPromptDialogs dialogs)
    {
        this.dialogs = dialogs;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialogs.verifyDialog.dismiss();
    }
}
