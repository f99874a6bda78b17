// Stand-in for com.tapjoy.TJEarnedCurrencyListener of the Tapjoy SDK, which no registry reachable
// for this build serves.
package com.tapjoy;

/**
 * Told when the user has earned virtual currency.
 */
public interface TJEarnedCurrencyListener {

    void onEarnedCurrency(String currencyName, int amount);
}
