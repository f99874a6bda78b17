/*
 * Dialog button handler that only dismisses the holder's broadcast warning dialog, read from the
 * holder at click time rather than captured at construction.
 */
package app.notification;

import android.content.DialogInterface;

/**
 * Class : DismissAlertListener.
 */
public class DismissAlertListener implements DialogInterface.OnClickListener {

    public final AppPromptDialogs holder;

    public DismissAlertListener(AppPromptDialogs holder) {
        this.holder = holder;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        holder.broadcastWarningDialog.dismiss();
    }

}
