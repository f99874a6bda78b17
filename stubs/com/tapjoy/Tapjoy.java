// Stand-in for com.tapjoy.Tapjoy, the entry point of the Tapjoy offerwall SDK, which no registry
// reachable for this build serves. The offerwall service is not rebuilt: this stand-in has no
// currency service, so balance requests fail and nothing is ever credited.
package com.tapjoy;

/**
 * Tapjoy entry point without a currency service behind it.
 */
public final class Tapjoy {

    private static String userId;
    private static TJEarnedCurrencyListener earnedCurrencyListener;

    private Tapjoy() {
    }

    /**
     * The id whose currency balance is asked for.
     */
    public static void setUserID(String id) {
        userId = id;
    }

    /**
     * The listener told of earned currency; with no currency service, nothing is ever earned.
     */
    public static void setEarnedCurrencyListener(TJEarnedCurrencyListener listener) {
        earnedCurrencyListener = listener;
    }

    public static void getCurrencyBalance(TJGetCurrencyBalanceListener listener) {
        listener.onGetCurrencyBalanceResponseFailure("No currency service is available for user " + userId);
    }
}
