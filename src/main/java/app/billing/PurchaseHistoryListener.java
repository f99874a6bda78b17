/*
 * Consumes every in-app purchase in the history that BillingManager requests after an
 * ITEM_ALREADY_OWNED result, so those products can be bought again.
 */
package app.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;

import java.util.List;

public class PurchaseHistoryListener implements PurchaseHistoryResponseListener {

	public final BillingManager manager;
	
	@Override
	public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
		// A null purchase makes consumePurchase consume the token without submitting anything to
		// the server; a failed or empty response does nothing.
		if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseHistoryRecordList != null) {
			for(PurchaseHistoryRecord purchase : purchaseHistoryRecordList) {
				//In general consume previous purchase if it is pending
				this.manager.consumePurchase(null, purchase.getPurchaseToken());
			}
		}
	}

	public PurchaseHistoryListener(BillingManager manager) {
		this.manager = manager;
	}
	
}
