/*
 * Dialog button handler that saves "No" in preferences under the notify type it was built with,
 * then dismisses the holder's broadcast warning dialog. A missing session activity throws before
 * anything is saved or dismissed.
 */
package app.notification;

import android.content.DialogInterface;

import app.support.SessionManager;

import com.mobile.eris.activity.MainActivity;

import java.util.Objects;

/**
 * Class : DeclineClickListener.
 */
public class DeclineClickListener implements DialogInterface.OnClickListener {
    public final AppPromptDialogs holder;
    public final String notifyType;

    public DeclineClickListener(AppPromptDialogs holder, String notifyType) {
        this.holder = holder;
        this.notifyType = notifyType;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        Objects.requireNonNull(SessionManager.getInstance().activity);
        MainActivity.appManager.preferences.save(notifyType, "No");
        holder.broadcastWarningDialog.dismiss();
    }
}
