/*
 * Click handler that builds and shows a rounded password-entry dialog for one private room, then
 * dismisses the dialog it was constructed with. The password field is prefilled from app
 * preferences under a key derived from the room id. The OK button hands the owner fragment, the
 * field, the room id and the activity to PasswordDialogListener, and Cancel hands the owner to
 * PrivatePasswordDismissListener.
 */
package app.broadcast.ui;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;

import app.support.SessionManager;
import app.support.StringUtils;

public class PrivatePasswordClickListener implements View.OnClickListener {

    public final Dialog dialog;
    public final BroadcastListFragment owner;
    public final Long roomId;

    public PrivatePasswordClickListener(BroadcastListFragment owner, Long roomId, Dialog dialog) {
        this.owner = owner;
        this.roomId = roomId;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder dlgAlert;
        AlertDialog dialog;
        final MainActivity activity = SessionManager.getInstance().activity;
        dlgAlert = new AlertDialog.Builder(activity, R.style.RoundedDialog);
        LayoutInflater inflater = activity.getLayoutInflater();
        View convertView = inflater.inflate(R.layout.broadcast_private_password_enter, null);
        EditText password = convertView.findViewById(R.id.broadcast_private_password);

        // The key is "PSVPP_" plus the room id, so a null roomId gives a key ending in "null". An
        // empty or missing value leaves the field blank.
        String passValue = MainActivity.appManager.preferences.get("PSVPP_" + roomId);

        if (!StringUtils.isEmpty(passValue)) {
            password.setText(passValue);
        }

        dlgAlert.setPositiveButton(StringUtils.getString(R.string.general_okay), new PasswordDialogListener(owner, password, roomId, activity))
                .setNegativeButton(StringUtils.getString(R.string.general_cancel), new PrivatePasswordDismissListener(owner));

        dlgAlert.setView(convertView);

        dialog = dlgAlert.create();

        // While the activity is finishing, the new dialog is built but never shown.
        if (!activity.isFinishing()) {
            dialog.show();
        }

        // The local variable named dialog hides the field, so this.dialog is the one passed to the
        // constructor. It is dismissed even when the new dialog was not shown.
        this.dialog.dismiss();
    }
}
