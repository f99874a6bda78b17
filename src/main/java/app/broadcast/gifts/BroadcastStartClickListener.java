/*
 * Opens the roulette dialog when a button on the gift panel is clicked, handing it the current
 * user and a small XML fragment with a fixed trial count and stage. The first click creates the
 * dialog on the broadcast screen, and later clicks reuse it. Afterwards the info area is hidden,
 * whether or not a dialog was shown.
 */
package app.broadcast.gifts;

import android.view.View;

import com.mobile.eris.activity.LiveVideoBroadcastActivity;

import app.api.mapper.AppState;
import app.broadcast.ui.BroadcastScreen;
import app.broadcast.ui.RouletteDialog;
import app.model.ChatItem;
import app.support.CrashReporter;

public class BroadcastStartClickListener implements View.OnClickListener {
    public final GiftPanel host;

    public BroadcastStartClickListener(GiftPanel host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        try {
            // Produces <r_trialCount>8</r_trialCount><r_stage>S</r_stage>, which is passed to the
            // dialog unchanged.
            StringBuilder additionalData = new StringBuilder();
            additionalData.append("<r_trialCount>");
            additionalData.append("8");
            additionalData.append("</r_trialCount>");
            additionalData.append("<r_stage>");
            additionalData.append("S");
            additionalData.append("</r_stage>");
            ChatItem chatItem = new ChatItem();
            chatItem.userId = AppState.instance.cache.userId;

            GiftPanel.LiveGiftTarget liveHost = this.host.liveHost;
            if (liveHost != null) {
                LiveVideoBroadcastActivity liveActivity = liveHost.liveActivity;
                BroadcastScreen broadcastScreen;
                RouletteDialog rouletteDialog;
                if (liveActivity != null && (broadcastScreen = liveActivity.screen) != null) {
                    // The dialog is stored on the screen, so later clicks show the same instance.
                    if (broadcastScreen.rouletteDialog == null) {
                        broadcastScreen.rouletteDialog = new RouletteDialog(liveActivity);
                    }
                    rouletteDialog = broadcastScreen.rouletteDialog;
                } else {
                    rouletteDialog = null;
                }
                if (rouletteDialog != null) {
                    rouletteDialog.show(chatItem, additionalData.toString());
                }
            }
            this.host.setInfoVisible(false);
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }}
