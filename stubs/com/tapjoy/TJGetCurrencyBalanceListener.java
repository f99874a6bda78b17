// Stand-in for com.tapjoy.TJGetCurrencyBalanceListener of the Tapjoy SDK, which no registry
// reachable for this build serves.
package com.tapjoy;

/**
 * Receives the user's virtual currency balance, or why it could not be read.
 */
public interface TJGetCurrencyBalanceListener {

    void onGetCurrencyBalanceResponse(String currencyName, int balance);

    void onGetCurrencyBalanceResponseFailure(String error);
}
