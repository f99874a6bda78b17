/*
 * Connects Google Play in-app billing to the app's server. connectIfNeeded builds and connects the
 * BillingClient. setActivity records the current screen and restores pending purchases, and
 * querySkuDetails and launchPurchaseFlow drive buying. Each purchase reported to
 * onPurchasesUpdated goes through handlePurchase, which saves it under LAST_PURCHASE_INFO and
 * consumes it; consumePurchase then calls submitPurchase, which starts a server request with this
 * object as the RequestListener. onPreExecute builds the request URL, adding any gift recipient
 * saved under OTHER_PROFILE_INFO, and onPostExecute updates screens, notifies that recipient and
 * clears both saved values. State is shared through one static instance: the client, the current
 * activity, the payment-screen flag and the processed order ids.
 */
package app.billing;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.erra.dating.app.R;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.TopUpCoinsActivity;
import com.mobile.eris.activity.UpdateUserActivity;
import com.mobile.eris.activity.VipActivity;

import app.api.mapper.ActivityStack;
import app.api.mapper.ApiMapper;
import app.api.mapper.AppState;
import app.base.ui.BaseActivity;
import app.image.LayoutUtils;
import app.model.Product;
import app.model.ServerResult;
import app.network.RequestListener;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Implements both the Play purchase listener and the server request listener, so purchase updates
 * and the server replies to requests started here both come back to this object.
 */
public class BillingManager implements PurchasesUpdatedListener, RequestListener {
	
	/**
	 * Replaced by connectIfNeeded whenever it is null or not ready, so other methods should check
	 * connectIfNeeded before using it.
	 */
	public BillingClient billingClient;
	/**
	 * The screen that receives toasts and the billing flow, and that is passed to
	 * BillingClient.newBuilder as its context; it is read as a PaymentCallback while
	 * paymentScreenActive is true.
	 */
	public BaseActivity activity;
	/**
	 * Set only by setActivity, and true only for VipActivity or TopUpCoinsActivity; it gates
	 * querySkuDetails, the price lookup and loading reset, and lifts the reconnect limit in
	 * connectIfNeeded.
	 */
	public boolean paymentScreenActive = false;  //To restrict query outside payment screen
	/**
	 * Counts connection starts; nothing in this class resets it, so outside payment screens the
	 * limit in connectIfNeeded applies for the life of the process.
	 */
	public int connectionAttempts = 0;

	/*
	 * Singleton pattern
	 */
	public static BillingManager instance = new BillingManager();


	/**
	 * Order ids already sent to the server. The list is static and kept only in memory, so a
	 * record stored under LAST_PURCHASE_INFO can be sent again after the process restarts.
	 */
	public static List<String> processedOrderIds = new ArrayList<>();

	/*
	 * Notifies the other profile when the purchase was made for it
	 */
	public final boolean notifyProfileReward(Object productId, String priceType) {
		// Returns true whenever recipient info is stored and nothing throws, even when priceType
		// matches neither "V" nor "C" and no message is sent; callers treat false as a purchase
		// for the user's own account and refresh it.
		boolean result = false;

		try {
			// Expects "id|name" as written by saveOtherProfileInfo. A value without "|" makes
			// index 1 throw, which the catch below reports before returning false.
			String[] otherProfileInfo = getOtherProfileInfo();

			if(otherProfileInfo != null) {

				Long otherProfileId = null;
				String resultMessage = null;
				String receivedMessage = null;
				String otherProfileName = otherProfileInfo[1];
				String payPrice = "";
				String payCurrency = "";
				// onPostExecute passes "V" after request 79 and "C" after request 86; any other
				// value leaves both messages null.
				boolean isVip = "V".equals(priceType);
				boolean isCoins = "C".equals(priceType);

                if(isVip) {
                    resultMessage = StringUtils.getString(R.string.payment_otherprofile_vip_result,
                            otherProfileName, otherProfileName);
                }
                else if(isCoins) {
                    resultMessage = StringUtils.getString(R.string.payment_otherprofile_coins_result,
                            otherProfileName, otherProfileName);
                }

                //Show validation info to user to initiate the operation
                if(resultMessage != null) {
                    // Shown on whatever activity is on top of ActivityStack, which can differ from
                    // the activity field.
                    BaseActivity currentActivity = ActivityStack.instance.getCurrentActivity();
                    currentActivity.showToast(resultMessage, 10000);

                    //Inform the other profile
					otherProfileId = Long.parseLong(otherProfileInfo[0]);
					// productId is the first argument given to executeTask, which comes back as
					// result.params[0]. A non-numeric stored id makes the parse above throw, and
					// the catch returns false.
					String productCode = productId == null ? null : productId.toString();

					//Get price for inform the other client
					if(this.paymentScreenActive && !StringUtils.isEmpty(productCode)) {
						// Prices can only be found while a payment screen is active, because the
						// product list comes from its PaymentCallback; otherwise price and
						// currency stay empty strings.
						PaymentCallback paymentCallback = (PaymentCallback) this.activity;
						if(paymentCallback != null && paymentCallback.getProducts() != null
								&& paymentCallback.getProducts().size() > 0) {

							// The first product whose id matches wins. For example, a code
							// "coin_100" matching a product priced "4.99" in "USD" sets payPrice
							// to "4.99" and payCurrency to "USD".
							for(Product product : paymentCallback.getProducts()) {
								if(productCode.equals(product.productId)) {
									payPrice = product.price;
									payCurrency = product.currency;
									break;
								}
							}
						}
					}

					// The VIP message carries the cached token and the currency, and the coins
					// message carries the token and the price.
					if(isVip) {
						receivedMessage = StringUtils.getString(R.string.payment_otherprofile_vip_received,
								AppState.instance.cache.token, payCurrency);
					}
					else if(isCoins) {
						receivedMessage = StringUtils.getString(R.string.payment_otherprofile_coins_received,
								AppState.instance.cache.token, payPrice);
					}
				}

                //Inform second client
                if(receivedMessage != null) {
                    // otherProfileId is set here, because receivedMessage is built only after the
                    // id has been parsed.
                    SessionManager.getInstance().activity.getWebSocket()
                            .sendMessage(otherProfileId, receivedMessage, 61);
                }

				result = true;
			}
		}
		catch(Exception e) {
			CrashReporter.instance.report(e, true);
			result = false;
		}

		return result;
	}
	
	/*
	 * Clears other profile attributes from preference
	 */
	public final void clearOtherProfileInfo() {
		// commit writes synchronously, so the removal is stored before the method returns.
		MainActivity activity = SessionManager.getInstance().activity;

		SharedPreferences mSettings = activity.appManager.preferences.prefs;
        if (mSettings != null) {
			SharedPreferences.Editor editor = mSettings.edit();
			editor.remove("OTHER_PROFILE_INFO");
			editor.commit();
		}
	}
	
	/*
	 * Sends submit request to the server to update user payment info
	 */
	public final synchronized void submitPurchase(String productId, String token, String orderId) {
		// synchronized makes the check and add on the static list one step, so the same order is
		// not sent twice at once. An id stays in the list even if its request fails, so it is not
		// sent again in this process.
		if(!processedOrderIds.contains(orderId)) {
			//Avoids to re-send if server response is in progress
			processedOrderIds.add(orderId);

			//Send request to server
			if(productId.startsWith("coin")) {
				try {
					MainActivity activity = SessionManager.getInstance().activity;
					// Ids starting with "coin" use request 86 and all others use request 79.
					// onPreExecute reads productId, token and orderId in this order as params[0],
					// params[1] and params[2].
					activity.appManager.requestHelper.executeTask(this, 86,
							true, productId, token, orderId);
				}
				catch(Exception e) {
					CrashReporter.instance.report(e, true);
				}
			}
			else {
				try {
					MainActivity activity = SessionManager.getInstance().activity;
					// Same argument order as above, which onPreExecute relies on for request 79.
					activity.appManager.requestHelper.executeTask(this, 79,
							true, productId, token, orderId);
				}
				catch(Exception e) {
					CrashReporter.instance.report(e, true);
				}
			}
		}
	}
	
	/*
	 * Requests the terms and conditions of the product type from the server
	 */
	public void fetchTermsConditions(String productType) {
		try {
			MainActivity activity = SessionManager.getInstance().activity;
			// The reply comes back in onPostExecute as request 111, which shows the text in a
			// dialog.
			activity.appManager.requestHelper.executeTask(this, 111,
					true, productType);
		}
		catch(Exception e) {
			CrashReporter.instance.report(e, true);
		}
	}
	
	/*
	 * Fetchs the latest purchase of user if not acknowledged
	 */
	public void restorePendingPurchases() {
		try {
			String lastPurchase = null;
			MainActivity activity = SessionManager.getInstance().activity;
			SharedPreferences mSettings = activity.appManager.preferences.prefs;

			//First check the SPREF
			if(mSettings != null)
				lastPurchase = mSettings.getString("LAST_PURCHASE_INFO", null);

			// The saved record is tried first. Play's owned purchases are queried only when no
			// record exists.
			if(lastPurchase != null) {
				// handlePurchase stores "productId|token|orderId"; a value with any other field
				// count is silently ignored.
				String[] purchaseInfo = lastPurchase.split("\\|");
				if(purchaseInfo.length == 3)
					submitPurchase(purchaseInfo[0], purchaseInfo[1], purchaseInfo[2]);
			}
			else {
				//Second check the owned purchases
				this.billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() { @Override public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {
				// handlePurchase saves, consumes and submits each owned purchase, and skips any
				// that are acknowledged or not in the PURCHASED state.
				if(purchasesList != null) {
					List<Purchase> purchases = purchasesList;
					for(Purchase purchase: purchases) {
						//Consume purchases not acknowledged yet
						handlePurchase(purchase);
					}
				}
				}});
			}
		}
		catch(Exception e) {
			CrashReporter.instance.report(e, true);
		}
	}
	
	/*
	 * Fetches the details from PlayStore to start buying
	 */
	public void querySkuDetails(List<String> skuList) {
		try {
			// connectIfNeeded returns false on the call that starts a connection, so that call
			// queries nothing and the screen must ask again.
			if(connectIfNeeded() && this.paymentScreenActive) {
				SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
				params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
				this.billingClient.querySkuDetailsAsync(params.build(),
						new SkuDetailsResponseListener() {
							@Override
							public void onSkuDetailsResponse(BillingResult billingResult,
									List<SkuDetails> skuDetailsList) {

								if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
										&& skuDetailsList != null) {

									PaymentCallback listener = null;

									try {
										// Reads the activity field when the reply arrives, not
										// when the query was sent. If the cast fails, the list is
										// dropped and the error reported.
										listener = (PaymentCallback) activity;
										listener.onSkuDetailsLoaded(skuDetailsList);
									}
									catch(Exception e) {
										CrashReporter.instance.report(e, true);
									}
								}
							}
						});
			}
		}
		catch(Exception e) {
			CrashReporter.instance.report(e, true);
		}
	}
	
	/*
	 * Sets the current base activity and restores pending purchases
	 */
	public void setActivity(BaseActivity activity) {
		try {
			// Must be set before connectIfNeeded runs, because it builds the client with this
			// activity.
			this.activity = activity;

			//Check if activity is related to payment
			if(activity instanceof VipActivity || activity instanceof TopUpCoinsActivity)
				this.paymentScreenActive = true;
			else
				this.paymentScreenActive = false;

			// Restores only when the client is already ready and a session cache exists; on a
			// first call connectIfNeeded only starts connecting, so restoring waits for a later
			// setActivity.
			if(connectIfNeeded() && AppState.instance.cache != null) {
				//Check if there are ongoing banking operation
				restorePendingPurchases();
			}
		}
		catch(Exception e) {
			CrashReporter.instance.report(e, true);
		}
	}
	
	/*
	 * Reads the other profile id and name from preference
	 */
	public final String[] getOtherProfileInfo() {
		// Returns null when the preferences or the value are missing or empty. Otherwise it
		// returns the split fields, and callers use only the first two, so "5|a|b" gives id "5"
		// and name "a".
		MainActivity activity = SessionManager.getInstance().activity;

		SharedPreferences mSettings = activity.appManager.preferences.prefs;
		String otherProfileInfo = mSettings == null ? null : mSettings.getString("OTHER_PROFILE_INFO", null);
		String[] result = !StringUtils.isEmpty(otherProfileInfo) ? otherProfileInfo.split("\\|") : null;

		return result;
	}
	
	/*
	 * Stores the other profile related purchase info to notify, or clears it
	 */
	public void saveOtherProfileInfo(Long otherProfileId, String otherProfileName) {
		// A null id removes the saved recipient instead of storing one.
		if(otherProfileId == null)
			clearOtherProfileInfo();
		else {
			MainActivity activity = SessionManager.getInstance().activity;
			// For example, 42 and "guest" become "42|guest". onPreExecute adds these to every
			// upgrade or top-up URL until onPostExecute clears them after request 79 or 86.
			String otherProfileInfo = otherProfileId + "|" + otherProfileName;
			SharedPreferences mSettings = activity.appManager.preferences.prefs;
			if(mSettings != null) {
				SharedPreferences.Editor editor = mSettings.edit();
				editor.putString("OTHER_PROFILE_INFO", otherProfileInfo);
				editor.commit();
			}
		}
	}
	
	/*
	 * Launches flow of payment for the selected product
	 */
	public void launchPurchaseFlow(SkuDetails skuDetail) {
		try {
			// When this returns false a connection has only just started: no flow opens and
			// nothing is shown, so the user has to try again.
			if(connectIfNeeded())
			{
				//Check app state
				if(SessionManager.getInstance().activity == null
						|| SessionManager.getInstance().activity.appManager.requestHelper == null
						|| SessionManager.getInstance().activity.appManager.preferences == null) {

					//Inform user to restart application
					this.activity.showSnackBar("Your session has been expired.Please restart application");
					return;
				}

				// The checks above cover requestHelper and preferences, which handlePurchase and
				// submitPurchase use once the purchase comes back.
				BillingFlowParams flowParams = BillingFlowParams.newBuilder()
						.setSkuDetails(skuDetail)
						.build();
				// This result only says whether the flow could open; the purchase itself arrives
				// later in onPurchasesUpdated.
				BillingResult result = this.billingClient.launchBillingFlow(this.activity, flowParams);
				if(result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					this.activity.showToast(result.getDebugMessage());
				}
			}
		}
		catch(Exception e) {
			CrashReporter.instance.report(e, true);
		}
	}
	
	/*
	 * Asks the user to confirm leaving while a payment is in progress
	 */
	public void showExitWarning(BaseActivity activity) {
		try {
			// Yes dismisses the dialog and finishes the given activity, and No only dismisses it;
			// nothing is shown if that activity is already finishing.
			AlertDialog.Builder confirmDlg = new AlertDialog.Builder(activity, R.style.RoundedDialog);
			confirmDlg.setPositiveButton(StringUtils.getString(R.string.general_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
					// Refers to the parameter, which hides the activity field, so the screen
					// passed in is the one finished.
					activity.finish();
				}
			}).setNegativeButton(StringUtils.getString(R.string.general_no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
				}
			});
			if(!activity.isFinishing()) {
				confirmDlg.setTitle(StringUtils.getString(R.string.general_warning))
						.setMessage(StringUtils.getString(R.string.payment_warning_inprogress)).create().show();
			}
		}
		catch(Exception e) {
			CrashReporter.instance.report(e, true);
		}
	}
	
	/*
	 * Connects the billing client if it is not ready yet
	 */
	public boolean connectIfNeeded() {
		// Returns true only for an existing client that is ready. Otherwise it may build a new
		// client and start an asynchronous connection, but it returns false either way;
		// BillingStateListener does nothing when setup finishes, so callers must call again.
		if(this.billingClient == null || !this.billingClient.isReady()) {
			//Initialize billing component
			try {
				// On payment screens every call reconnects. Elsewhere attempts are started only
				// while the count is at most 3: counts 0 to 3 allow four starts, and later calls
				// just return false.
				if(this.paymentScreenActive || this.connectionAttempts <= 3) {
					// setListener(this) sends every purchase update to onPurchasesUpdated.
					this.billingClient = BillingClient.newBuilder(this.activity)
							.enablePendingPurchases()
							.setListener(this)
							.build();

					//Connect event listeners
					this.billingClient.startConnection(new BillingStateListener(this));

					//Increase connection attempts
					this.connectionAttempts++;
				}
			}
			catch(Exception e) {
				CrashReporter.instance.report(e, true);
			}

			return false;
		}
		else
			return true;
	}
	
	/*
	 * Handles the new purchase, validate with server and acknowledge
	 */
	public final boolean handlePurchase(Purchase purchase) {
		// Only the first SKU is used. Returns true only for a purchased, unacknowledged purchase;
		// pending or acknowledged ones are left unchanged and return false.
		boolean result = false;
		String productId = purchase.getSkus().get(0);
		String orderId = purchase.getOrderId();
		String purchaseToken = purchase.getPurchaseToken();

		if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
			if(!purchase.isAcknowledged()) {
				//Store the purchase to submit it to the server after consuming
				MainActivity activity = SessionManager.getInstance().activity;
				// Saved with commit before consuming, so restorePendingPurchases can resubmit
				// "productId|token|orderId" if the server never confirms it.
				String purchaseInfo = productId + "|" + purchaseToken + "|" + orderId;
				SharedPreferences mSettings = activity.appManager.preferences.prefs;
				if(mSettings != null) {
					SharedPreferences.Editor editor = mSettings.edit();
					editor.putString("LAST_PURCHASE_INFO", purchaseInfo);
					editor.commit();
				}
				// The server is contacted only from the consume callback, after Play reports OK.
				consumePurchase(purchase, purchaseToken);
				result = true;
			}
		}

		return result;
	}

	/*
	 * Consumes the purchase and submits it to the server
	 */
	public final void consumePurchase(Purchase purchase, String purchaseToken) {
		try {
			ConsumeParams consumeParams = ConsumeParams.newBuilder()
					.setPurchaseToken(purchaseToken).build();
			// Runs asynchronously, after the caller has returned. With a null purchase, as
			// PurchaseHistoryListener passes, the token is consumed but nothing is submitted.
			this.billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
				@Override
				public void onConsumeResponse(final BillingResult consumeResult, String outputToken) {
					if(consumeResult.getResponseCode() == BillingClient.BillingResponseCode.OK
							&& purchase != null) {

						try {
							// The order-id check in submitPurchase stops a second submission if
							// the same purchase is consumed twice in this process.
							submitPurchase(purchase.getSkus().get(0), purchase.getPurchaseToken(), purchase.getOrderId());
						}
						catch(Exception e) {
							CrashReporter.instance.report(e, true);
						}
					}
				}
			});
		}
		catch(Exception e) {
			CrashReporter.instance.report(e, true);
		}
	}
	
	/*
	 * Processes the new purchase for the product
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
		try {
			if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
					&& purchases != null) {

				// Each purchase is handled on its own; pending ones are skipped and can be picked
				// up later by restorePendingPurchases.
				for(Purchase purchase : purchases) {
					handlePurchase(purchase);
				}
			}
			else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
				// The user is asked to retry while PurchaseHistoryListener consumes past purchases
				// in the background, so the product can be bought again.
				this.activity.showToast(StringUtils.getString(R.string.account_vip_retry));

				//In general consume previous purchase if it is pending
				this.billingClient
						.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryListener(this));
			}

			// Reached for every response code, including cancellations and errors, so the payment
			// screen's loading state is always cleared.
			if(this.paymentScreenActive) {
				PaymentCallback listener = (PaymentCallback) this.activity;
				listener.setLoading(false);
			}
		}
		catch(Exception e) {
			CrashReporter.instance.report(e, true);
		}
	}
	
	/*
	 * Prepares the url for the request. if some additional data is needed
	 * then it can be sent in the array param.
	 */
	@Override
	public String onPreExecute(MainActivity act, int requestId, Object... params) {
		// Returns null for any request id other than 84, 86, 79 and 111. The recipient suffix is
		// added to every URL except request 111's: a saved "42|guest" gives
		// "&otherProfileId=42&otherProfileName=guest".
		String result = null;
		StringBuilder txt = new StringBuilder();
		String[] otherProfileInfo = getOtherProfileInfo();
		String otherProfileInfoQuery = otherProfileInfo == null ? null : txt.append("&otherProfileId=")
				.append(otherProfileInfo[0]).append("&otherProfileName=").append(otherProfileInfo[1]).toString();

		if(StringUtils.isEmpty(otherProfileInfoQuery))
			otherProfileInfoQuery = "";

		if(requestId == 84) {
			//Execute API
			StringBuilder appendUrl = new StringBuilder();
			appendUrl.append(StringUtils.getString(R.string.server_profile_downgrade))
					.append("?type=").append("vip")
					.append(otherProfileInfoQuery);
			result = appendUrl.toString();
		}
		else if(requestId == 86){
			//Execute API 
			StringBuilder appendUrl = new StringBuilder();
			// For example, productId "coin_100", token "t" and orderId "o" give the top-up path
			// plus "?productId=coin_100&type=coin&token=t&orderId=o", followed by any recipient
			// suffix.
			appendUrl.append(StringUtils.getString(R.string.server_finance_topupcoins)).append("?productId=")
					.append(params[0]).append("&type=").append("coin")
					.append("&token=").append(params[1]).append("&orderId=")
					.append(params[2]).append(otherProfileInfoQuery);
			result = appendUrl.toString();
		}
		else if(requestId == 79){
			//Execute API 
			StringBuilder appendUrl = new StringBuilder();
			appendUrl.append(StringUtils.getString(R.string.server_profile_upgrade)).append("?productId=")
					.append(params[0]).append("&type=").append("vip")
					.append("&token=").append(params[1]).append("&orderId=")
					.append(params[2]).append(otherProfileInfoQuery);
			result = appendUrl.toString();
		}
		else if(requestId == 111){
			//Execute API 
			StringBuilder appendUrl = new StringBuilder();
			appendUrl.append(StringUtils.getString(R.string.server_load_termsconditions)).append("?productType=")
					.append(params[0]);
			result = appendUrl.toString();
		}
		return result;
	}
	
	/*
	 * Handles the server response.
	 */
	@Override
	public void onPostExecute(MainActivity act, int requestId, ServerResult result) throws JSONException {
		// Success handling needs a non-null, successful result; the cleanup for requests 79 and 86
		// below runs in any case.
		if(result != null && result.success) {
			if(requestId == 84)
				act.reload();

			if(requestId == 86) {
				ActivityStack activityStack = ActivityStack.instance;
				// The latest UpdateUserActivity and TopUpCoinsActivity are finished so the user
				// does not return to the payment screens after a top-up.
				BaseActivity znCoinActivity = activityStack.findLatestOf(UpdateUserActivity.class);
				BaseActivity znPaymentActivity = activityStack.findLatestOf(TopUpCoinsActivity.class);

				//Clean payment activities
				if(znCoinActivity != null)
					znCoinActivity.finish();
				if(znPaymentActivity != null)
					znPaymentActivity.finish();

				//Notify the other profile if the purchase was made for it
				if(!notifyProfileReward(result.params[0], "C")) {
					//Update account info
					if(result.response != null && result.response.getJSONObject("data") != null) {
						// Reached only when notifyProfileReward returned false, meaning no
						// recipient was saved or notifying failed; the user's own coin stats in
						// the cache are then replaced from the response data.
						AppState.instance.cache.stats = ApiMapper
								.parseCoinAccount(result.response.getJSONObject("data"));
					}

					//Update account coin user information fragment UI
					if(activityStack.findLatestOf(LiveVideoBroadcastActivity.class) == null) {
						// Opens the account screen on tab 0 unless a LiveVideoBroadcastActivity is
						// anywhere in the stack.
						Intent intent = new Intent(act.getApplicationContext(), UpdateUserActivity.class);
						intent.putExtra("activeTabIndex", 0);
						act.startActivity(intent);
					}
				}
			}

			if(requestId == 79 && result.success) {
				ActivityStack activityStack = ActivityStack.instance;
				// After a VIP upgrade, the VIP screen is closed. When there is no recipient, the
				// main activity reloads and the account view refreshes if the settings screen is
				// on top.
				BaseActivity znPaymentActivity = activityStack.findLatestOf(VipActivity.class);

				if(znPaymentActivity != null)
					znPaymentActivity.finish();

				//Notify the other profile if the purchase was made for it
				if(!notifyProfileReward(result.params[0], "V")) {
					act.reload();

					//Update user information fragment UI
					BaseActivity activeActivity = activityStack.getCurrentActivity();
					if(activeActivity instanceof UpdateUserActivity) {
						UpdateUserActivity activeSettingsActivity = (UpdateUserActivity) activeActivity;
						activeSettingsActivity.accountFragment.refreshAccountView();
					}
				}
			}
		}

		//Clean last purchase details
		if(requestId == 79
				|| requestId == 86) {

			// Runs after request 79 or 86 even when the result is null or unsuccessful, so a
			// failed reply also removes the record that restorePendingPurchases would resubmit.
			clearOtherProfileInfo();
			MainActivity activity = SessionManager.getInstance().activity;

			//Clear stored payment info
			SharedPreferences mSettings = activity.appManager.preferences.prefs;
			if(mSettings != null) {
				SharedPreferences.Editor editor = mSettings.edit();
				editor.remove("LAST_PURCHASE_INFO");
				editor.commit();
			}
		}

		//Load terms conditions from server
		if(requestId == 111 && result != null
				&& !result.response.isNull("data")) {

			String termsConditions = result.response.getString("data");

			try {
				//Pop up the dialog
				final BaseActivity baseActivity = ActivityStack.instance.getCurrentActivity();
				// Shown on the activity that is on top when the reply arrives.
				AlertDialog.Builder dialog = new AlertDialog.Builder(baseActivity, R.style.RoundedDialogNoTitle);
				View dialogView = baseActivity.getViewFromLayout(R.layout.terms_conditions_dialog, null);

				TextView termsConditionsLabel = (TextView) dialogView.findViewById(R.id.payment_terms_conditions_text);
				StringUtils.setText(termsConditionsLabel, termsConditions, false);

				dialog.setView(dialogView);
				// DialogClickListener only dismisses the dialog.
				dialog.setPositiveButton(StringUtils.getString(R.string.general_okay), new DialogClickListener(this));
				AlertDialog alert = dialog.create();
				alert.show();

				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				// Set after show(), copying the current window attributes so only the width and
				// height change.
				lp.copyFrom(alert.getWindow().getAttributes());
				// Width is 85% of the screen: a 1080 px screen gives floor(918.0), so 918 px.
				double width = LayoutUtils.getScreenSize(baseActivity).x * 0.85;
				lp.width = (int) Math.floor(width);
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				alert.getWindow().setAttributes(lp);
			}
			catch(Exception e) {
				CrashReporter.instance.report(e, true);
			}
		}
	}

	/**
	 * Returns the static instance created when the class loads, the same object as the public
	 * field.
	 */
	public static BillingManager getInstance() {
		return instance;
	}

}
