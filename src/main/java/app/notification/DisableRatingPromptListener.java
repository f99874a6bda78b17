/*
 * Declines the rating prompt for good: dismisses askRatingDialog first, then records
 * ASK_FOR_RATING as "No" when preferences are available.
 */
package app.notification;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.support.SessionManager;
import app.util.Util;

public class DisableRatingPromptListener implements DialogInterface.OnClickListener {
    public final AppPromptDialogs dialogs;

    public DisableRatingPromptListener(AppPromptDialogs dialogs)
    {
        this.dialogs = dialogs;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Dismissing before the preference lookup means the prompt is already closed if that
        // lookup throws.
        dialogs.askRatingDialog.dismiss();
        SessionManager sm = SessionManager.getInstance();
        SharedPreferences preferences = sm.activity.appManager.preferences.prefs;
        if (preferences != null)
            Util.putStringAndApply(preferences, "ASK_FOR_RATING", "No");
    }
}
