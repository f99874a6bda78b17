/*
 * A click opens the coin top-up screen. The intent is built from the application context and
 * started from the host panel's activity.
 */
package app.broadcast.gifts;

import android.content.Intent;
import android.view.View;

import com.mobile.eris.activity.TopUpCoinsActivity;

public class TopUpClickListener implements View.OnClickListener {
    public final GiftPanel host;

    public TopUpClickListener(GiftPanel host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        Intent addDetailIntent = new Intent(this.host.activity.getApplicationContext(), TopUpCoinsActivity.class);
        this.host.activity.startActivity(addDetailIntent);
    }}
