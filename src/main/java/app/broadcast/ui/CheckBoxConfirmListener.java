/*
 * Dialog confirm handler that passes the opt-out checkbox's checked state to the owning screen and
 * then closes the dialog.
 */
package app.broadcast.ui;

import android.content.DialogInterface;

import com.mobile.eris.custom.LabelWithCheckBox;

public class CheckBoxConfirmListener implements android.content.DialogInterface.OnClickListener {

    private final LabelWithCheckBox optOutBox;
    private final BroadcastScreen owner;

    public CheckBoxConfirmListener(BroadcastScreen owner, LabelWithCheckBox optOutBox) {
        this.owner = owner;
        this.optOutBox = optOutBox;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The checkbox is read when the button is clicked, so any toggling done while the dialog
        // was open is included.
        owner.applyCheckedState(optOutBox.isChecked());
        dialog.dismiss();
    }

}
