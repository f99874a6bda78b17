/*
 * Handles "do not show again" on the rating dialog: stores ASK_FOR_RATING as "No" in the session's
 * preferences when they exist, then dismisses the shared ratingDialog.
 */
package app.notification;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.support.SessionManager;
import app.util.Util;

public class DisableRatingListener implements DialogInterface.OnClickListener
{
    public final AppPromptDialogs dialogs;
    public DisableRatingListener(AppPromptDialogs dialogs)
    {
        this.dialogs = dialogs;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        SessionManager sessionManager = SessionManager.getInstance();
        SharedPreferences preferences = sessionManager.activity.appManager.preferences.prefs;
        // With no preferences nothing is stored, but the dialog is still dismissed.
        if (preferences != null)
            Util.putStringAndApply(preferences, "ASK_FOR_RATING", "No");
        dialogs.ratingDialog.dismiss();
    }
}
