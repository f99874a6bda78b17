/*
 * Click handler that opens the payment-method screen; the intent uses the clicked view's context
 * but is launched through the diamond dialog's activity, with no result expected.
 */
package app.account.ui;

import android.content.Intent;
import android.view.View;

import com.mobile.eris.activity.PaymentMethodActivity;

public class PaymentClickListener implements View.OnClickListener {
    public final DiamondDialog diamondDialog;

    public PaymentClickListener(DiamondDialog diamondDialog) {
        this.diamondDialog = diamondDialog;
    }

    @Override
    public void onClick(View v) {
        Intent paymentMethod = new Intent(v.getContext(), PaymentMethodActivity.class);
        diamondDialog.updateUserActivity.startActivity(paymentMethod);
    }
}
