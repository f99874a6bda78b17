/*
 * Handles "Update now": closes the dialog held in appUpdateDialog, then opens the store page for
 * this app's package via openStorePage, which falls back to the web URL when no store app handles
 * it.
 */
package app.notification;

import android.content.DialogInterface;

import app.base.ui.BaseActivity;

public class UpdateNowListener implements DialogInterface.OnClickListener {
    public final AppPromptDialogs dialogs;
    public final BaseActivity activity;

    public UpdateNowListener(AppPromptDialogs dialogs, BaseActivity activity)
    {
        this.dialogs = dialogs;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialogs.appUpdateDialog.dismiss();
        dialogs.openStorePage(activity);
    }
}
