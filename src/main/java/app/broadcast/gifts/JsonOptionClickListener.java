/*
 * A click switches the gift panel to its JSON tab by calling showTab("JSON").
 */
package app.broadcast.gifts;

import android.view.View;

public class JsonOptionClickListener implements View.OnClickListener {
    public final GiftPanel host;

    public JsonOptionClickListener(GiftPanel host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        this.host.showTab("JSON");
    }}
