package app.api.mapper;

import com.tapjoy.TJEarnedCurrencyListener;

public class CurrencyListener implements TJEarnedCurrencyListener {
    public final OfferwallManager tracker;
    public CurrencyListener(OfferwallManager tracker) { this.tracker = tracker; }

    // This method will be called if a user had earned the currency.
    @Override
    public void onEarnedCurrency(String currencyName, int currencyAmount) {
        this.tracker.pendingCoins += currencyAmount;
    }
}
