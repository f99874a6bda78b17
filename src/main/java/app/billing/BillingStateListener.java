package app.billing;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

/**
 * Setup completion is ignored, and readiness is checked through isReady() on the next call. The
 * user sees the disconnect only on payment screens.
 */
public class BillingStateListener implements BillingClientStateListener {

	public final BillingManager manager;
	
	public BillingStateListener(BillingManager manager) {
		this.manager = manager;
	}
	
	@Override
	public void onBillingSetupFinished(BillingResult billingResult) {
	}
	
	@Override
	public void onBillingServiceDisconnected() {
		// The connection is restarted on the next request to
		// Google Play through the billing manager.
		if(this.manager.paymentScreenActive) {
			this.manager.activity.showToast("Billing service not connected. Please try again");
		}
	}

}
