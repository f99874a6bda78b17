/*
 * Dialog button handler that closes the dialog and opens the coin top-up screen from the boost
 * activity.
 */
package app.base.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.mobile.eris.activity.BoostUpProfileActivity;
import com.mobile.eris.activity.TopUpCoinsActivity;

public class BoostUpTopUpListener implements DialogInterface.OnClickListener {
    public final BoostUpProfileActivity activity;


    public BoostUpTopUpListener(BoostUpProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The dialog is dismissed before the new activity starts, so it does not remain over the
        // boost activity when the user comes back.
        dialogInterface.dismiss();
        Intent intent = new Intent(activity, TopUpCoinsActivity.class);
        activity.startActivity(intent);
    }
}
