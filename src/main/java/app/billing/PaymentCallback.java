/*
 * Lets BillingManager toggle a payment screen's loading state, pass it SKU details and read its
 * products.
 */
package app.billing;

import com.android.billingclient.api.SkuDetails;

import app.model.Product;

import java.util.List;

public interface PaymentCallback {
	
	public void setLoading(boolean value);

	public void onSkuDetailsLoaded(List<SkuDetails> skuDetails);

	public List<Product> getProducts();
}
