/*
 * Dialog button handler that dismisses the holder's spare dialog, looked up from the holder when
 * clicked, and does nothing else.
 */
package app.notification;

import android.content.DialogInterface;

/**
 * Class : DismissSecondaryListener.
 */
public class DismissSecondaryListener implements DialogInterface.OnClickListener {
    public final AppPromptDialogs holder;

    public DismissSecondaryListener(AppPromptDialogs holder) {
        this.holder = holder;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        holder.spareDialog.dismiss();
    }
}
