package app.account.ui;

import android.content.DialogInterface;

import com.mobile.eris.custom.InputDialog;

import app.support.CrashReporter;

/**
 * Listener for dialog input result processing.
 * Passes the input text and the host's selected names and tags to a callback.
 */
public class InputDialogClickListener implements DialogInterface.OnClickListener {

    public final ProfileTags host;
    public final InputDialog.InputResultListener callback;
    public final String text;

    public InputDialogClickListener(ProfileTags host, InputDialog.InputResultListener callback, String text) {
        this.host = host;
        this.callback = callback;
        this.text = text;
    }

    /**
     * Dismisses the dialog and executes the callback with the text and current tag names.
     */
    @Override
    public void onClick(DialogInterface dialog, int i) {
        // The dialog is dismissed before the callback, so it closes even if the callback throws.
        dialog.dismiss();
        try {
            // Passes the text captured at construction, plus the host's selected names and tags as
            // they are at click time.
            callback.onResult(text, ProfileTags.joinSelectedNames(host), host.tags);
        } catch (Throwable e) {
            CrashReporter.getInstance().report(e, true);
        }
    }
}
