/*
 * Handles the stop-broadcast click by showing the coin earning dialog; failures are reported.
 */
package app.broadcast.ui;

import android.view.View;

import app.api.mapper.CoinDialogs;
import app.support.CrashReporter;

public class StopBroadcastClickListener implements View.OnClickListener {
    public StopBroadcastClickListener(BroadcastScreen broadcastScreen) {

    }

    @Override
    public void onClick(View v) {
        try {
            CoinDialogs.instance.showCoinEarningDialog();
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
    }
}
