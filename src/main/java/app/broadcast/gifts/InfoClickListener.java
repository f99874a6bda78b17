/*
 * A click opens the coin status dialog; the panel passed to the constructor is not kept.
 */
package app.broadcast.gifts;

import android.view.View;

import app.api.mapper.CoinDialogs;

public class InfoClickListener implements View.OnClickListener {
    public InfoClickListener(GiftPanel host) {
    }

    @Override
    public void onClick(View v) {
        CoinDialogs.instance.showCoinStatusDialog();
    }}
