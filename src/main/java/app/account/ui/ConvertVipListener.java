/*
 * Confirm handler for the diamond-to-VIP step: it closes the clicked dialog and both earlier
 * dialogs, then asks the owner to convert the stored amount, passed as a string.
 */
package app.account.ui;

import android.content.DialogInterface;

import app.support.CrashReporter;

public class ConvertVipListener implements DialogInterface.OnClickListener {
    public final DiamondDialog owner;
    public final Integer amount;
    public final DialogInterface firstDialog;
    public final DialogInterface secondDialog;

    public ConvertVipListener(final DiamondDialog owner, final DialogInterface firstDialog, DialogInterface secondDialog, final Integer amount) {
        this.owner = owner;
        this.firstDialog = firstDialog;
        this.secondDialog = secondDialog;
        this.amount = amount;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        try {
            // Dismissals come first; if one throws, the conversion call is skipped and only the
            // report is made.
            dialogInterface.dismiss();
            firstDialog.dismiss();
            secondDialog.dismiss();
            owner.convertDiamondsToVip(owner, String.valueOf(amount));
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }
}
