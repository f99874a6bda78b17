/*
 * Opens UpdateUserActivity from the stored activity with activeTabIndex 2, then dismisses
 * verifyDialog. The intent is built from the application context but started from the activity, so
 * no new-task flag is needed.
 */
package app.notification;

import android.content.DialogInterface;
import android.content.Intent;

import com.mobile.eris.activity.UpdateUserActivity;

import app.base.ui.BaseActivity;

public class OpenProfileUpdateListener implements DialogInterface.OnClickListener {
    public final AppPromptDialogs dialogs;
    public final BaseActivity activity;

    public OpenProfileUpdateListener(AppPromptDialogs dialogs, BaseActivity activity)
    {
        this.dialogs = dialogs;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        Intent updateProfile = new Intent(this.activity.getApplicationContext(), UpdateUserActivity.class);
        updateProfile.putExtra("activeTabIndex", 2);
        this.activity.startActivity(updateProfile);
        dialogs.verifyDialog.dismiss();
    }
}
