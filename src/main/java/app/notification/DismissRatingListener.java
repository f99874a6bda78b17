/*
 * Handles "Later" by dismissing only the shared ratingDialog; stored preferences stay unchanged.
 */
package app.notification;

import android.content.DialogInterface;

public class DismissRatingListener implements DialogInterface.OnClickListener
{
    public final AppPromptDialogs dialogs;
    public DismissRatingListener(AppPromptDialogs dialogs)
    {
        this.dialogs = dialogs;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialogs.ratingDialog.dismiss();
    }
}
