/*
 * A click reloads the store gifts by calling loadStoreGifts(true) on the host panel.
 */
package app.broadcast.gifts;

import android.view.View;

public class ShowClickListener implements View.OnClickListener {
    public final GiftPanel host;

    public ShowClickListener(GiftPanel host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        this.host.loadStoreGifts(true);
    }}
