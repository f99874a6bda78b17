/*
 * A click switches the gift panel to its standard tab by calling showTab("STANDARD").
 */
package app.broadcast.gifts;

import android.view.View;

public class StandardOptionClickListener implements View.OnClickListener {
    public final GiftPanel host;

    public StandardOptionClickListener(GiftPanel host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        this.host.showTab("STANDARD");
    }}
