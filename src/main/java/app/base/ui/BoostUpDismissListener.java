/*
 * Dialog button handler that only closes the dialog it was clicked in; it does not keep the
 * activity passed to its constructor.
 */
package app.base.ui;

import android.content.DialogInterface;

import com.mobile.eris.activity.BoostUpProfileActivity;

public class BoostUpDismissListener implements DialogInterface.OnClickListener {


    public BoostUpDismissListener(BoostUpProfileActivity activity) {

    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
