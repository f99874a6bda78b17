/*
 * Stores ASK_FOR_APP_UPDATE as "No" when preferences exist, then dismisses whichever dialog
 * appUpdateDialog currently holds.
 */
package app.notification;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.support.SessionManager;
import app.util.Util;

public class DisableUpdatePromptListener implements DialogInterface.OnClickListener {
    public final AppPromptDialogs dialogs;
    public DisableUpdatePromptListener(AppPromptDialogs dialogs)
    {
        this.dialogs = dialogs;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        SessionManager sessionManager = SessionManager.getInstance();
        SharedPreferences preferences = sessionManager.activity.appManager.preferences.prefs;
        if (preferences != null)
            Util.putStringAndApply(preferences, "ASK_FOR_APP_UPDATE", "No");

        // The field is shared with the new-app prompt, so this closes the most recently built of
        // the two.
        dialogs.appUpdateDialog.dismiss();
    }
}
