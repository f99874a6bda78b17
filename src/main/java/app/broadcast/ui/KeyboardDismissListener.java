/*
 * Restores the broadcast screen after the text-entry dialog closes. It shows the parent's root
 * layout again, clears focus from the text field, hides the soft keyboard using the field's window
 * token and removes the activity's keyboard listeners for the live video view. Any failure is
 * reported instead of thrown.
 */
package app.broadcast.ui;

import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

import com.erra.dating.app.R;

import app.support.CrashReporter;

public class KeyboardDismissListener implements DialogInterface.OnDismissListener {

    public final WordGameBroadcast parent;
    public final AppCompatEditText textField;
    public final InputMethodManager inputManager;

    public KeyboardDismissListener(
        WordGameBroadcast parent,
        AppCompatEditText textField,
        InputMethodManager inputManager
    ) {
        this.parent = parent;
        this.textField = textField;
        this.inputManager = inputManager;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        /* Reset input and dismiss input views. */

        try {
            this.parent.rootLayout.setVisibility(View.VISIBLE);
            this.textField.clearFocus();
            this.inputManager.hideSoftInputFromWindow(this.textField.getWindowToken(), 0);
            this.parent.activity.removeKeyboardListeners(R.id.live_video_view);
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }
}
