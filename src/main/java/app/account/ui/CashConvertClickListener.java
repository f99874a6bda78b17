/*
 * Click handler for the diamond dialog's cash payout that converts only once the amount reaches
 * the app's medium limit, and otherwise explains that minimum in a toast.
 */
package app.account.ui;

import android.view.View;

import com.erra.dating.app.R;

import app.api.mapper.AppState;
import app.support.StringUtils;

public class CashConvertClickListener implements View.OnClickListener {

    public final DiamondDialog owner;
    public final double amount;

    public CashConvertClickListener(DiamondDialog diamondDialog, double convertCash) {
        this.owner = diamondDialog;
        this.amount = convertCash;
    }

    @Override
    public void onClick(View v) {
        // The limit is inclusive: with mediumLimit 50, an amount of 49.5 shows a toast naming
        // "$50", while exactly 50 proceeds.
        if (amount < AppState.instance.settings.getLimits().mediumLimit) {
            owner.updateUserActivity.showToast(StringUtils.getString(R.string.account_diamond_convertcash_warning, new StringBuilder("$").append(AppState.instance.settings.getLimits().mediumLimit).toString()));
        } else {
            // The payout dialog is dismissed before the conversion starts, and the owning dialog
            // is passed back into its own conversion method.
            owner.payoutDialog.dismiss();
            owner.convertDiamondsToCash(owner);
        }
    }
}
