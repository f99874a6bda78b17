/*
 * A click reloads the face gifts by calling loadFaceGifts(true) on the host panel.
 */
package app.broadcast.gifts;

import android.view.View;

public class EnableClickListener implements View.OnClickListener {
    public final GiftPanel host;

    public EnableClickListener(GiftPanel host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        this.host.loadFaceGifts(true);
    }}
