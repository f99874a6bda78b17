/*
 * Handles the private stream password dialog's button. A non-blank entry is trimmed and saved
 * under PRIVATE_STREAM_PASSWORD; a blank one removes that key. The dialog is then closed. When the
 * status view is tagged "conversion", it shows the saved password and no refresh happens;
 * otherwise the owner's stream is refreshed.
 */
package app.broadcast.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.mobile.eris.activity.MainActivity;

import app.support.CrashReporter;
import app.support.StringUtils;

import java.util.Objects;

public class StreamPasswordDialogListener implements DialogInterface.OnClickListener {
    
    public final EditText passwordInput;
    public final BroadcastScreen owner;
    public final TextView statusView;
    
    public StreamPasswordDialogListener(BroadcastScreen owner, EditText passwordInput, TextView statusView) {
        this.owner = owner;
        this.passwordInput = passwordInput;
        this.statusView = statusView;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // Null text becomes null, which counts as blank and clears the stored password.
            String password = passwordInput.getText() == null ? null : passwordInput.getText().toString();
            if (!StringUtils.isBlank(password)) {
                // The trimmed value is stored, so "  abc " is saved as "abc".
                password = password.trim();
                Objects.requireNonNull(MainActivity.appManager);
                SharedPreferences sp = MainActivity.appManager.preferences.prefs;
                if (sp != null) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("PRIVATE_STREAM_PASSWORD", password);
                    // commit writes synchronously, so the value is stored before the refresh below
                    // reads it.
                    editor.commit();
                }
                // The password is shown only in a status view tagged "conversion"; any other tag
                // leaves its text alone.
                if (statusView != null && "conversion".equals(statusView.getTag())) {
                    statusView.setText(password);
                }
            } else {
                Objects.requireNonNull(MainActivity.appManager);
                SharedPreferences sp = MainActivity.appManager.preferences.prefs;
                if (sp != null) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.remove("PRIVATE_STREAM_PASSWORD");
                    editor.commit();
                }
            }
            dialog.dismiss();
            // A missing status view or any tag other than "conversion" leads to a stream refresh.
            if (statusView == null || !"conversion".equals(statusView.getTag())) {
                owner.refreshStream();
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }
}
