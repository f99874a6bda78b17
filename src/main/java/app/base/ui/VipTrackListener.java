/*
 * Click handler that asks the billing manager to fetch the terms and conditions with the argument
 * "C"; the activity is not kept.
 */
package app.base.ui;

import android.view.View;

import com.mobile.eris.activity.VipActivity;

import app.billing.BillingManager;

public class VipTrackListener implements View.OnClickListener {

    public VipTrackListener(VipActivity activity) {

    }

    @Override
    public void onClick(View view) {
        BillingManager.instance.fetchTermsConditions("C");
    }
}
