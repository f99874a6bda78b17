/*
 * Click handler that starts the billing purchase flow for the given product's details. The
 * activity's payRequired flag is set before the launch, so later clicks do nothing until other
 * code clears it. If the launch throws, the flag stays set and the error is reported.
 */
package app.base.ui;

import android.view.View;

import com.mobile.eris.activity.VipActivity;

import app.billing.BillingManager;
import app.model.Product;
import app.support.CrashReporter;

public class VipPurchaseListener implements View.OnClickListener {
    public final VipActivity vip;
    public final Product product;

    public VipPurchaseListener(VipActivity vip, Product product) {
        this.vip = vip;
        this.product = product;
    }

    @Override
    public void onClick(View view) {
        try {
            if (!vip.payRequired) {
                vip.payRequired = true;
                BillingManager.instance.launchPurchaseFlow(product.details);
            }
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }
}
