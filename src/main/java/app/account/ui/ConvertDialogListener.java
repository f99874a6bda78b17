/*
 * Click handler that forwards its stored owner, dialogs, amount and limit to
 * DiamondDialog.confirmVipPurchase, adding a fixed 30 as the last argument; it holds no logic of
 * its own.
 */
package app.account.ui;

import android.app.Dialog;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

public class ConvertDialogListener implements View.OnClickListener {
    public final DiamondDialog owner;
    public final Dialog dialog;
    public final AlertDialog alertDialog;
    public final Integer amount;
    public final Integer limit;

    public ConvertDialogListener(final DiamondDialog owner, final Dialog dialog, final AlertDialog alertDialog, final Integer amount, final Integer limit) {
        this.owner = owner;
        this.dialog = dialog;
        this.alertDialog = alertDialog;
        this.amount = amount;
        this.limit = limit;
    }

    @Override
    public void onClick(View view) {
        DiamondDialog.confirmVipPurchase(owner, dialog, alertDialog, amount, limit, 30);
    }
}
