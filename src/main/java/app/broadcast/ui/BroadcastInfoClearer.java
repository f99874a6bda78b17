/*
 * Runs when a gift panel finishes dismissing. If the owning roulette dialog still has queued
 * gifts, it sends the next one. Otherwise it clears and hides the broadcast info layout and
 * refreshes the screen's gift state.
 */
package app.broadcast.ui;

import android.view.View;
import android.widget.RelativeLayout;

import com.erra.dating.app.R;

import app.broadcast.gifts.GiftPanel.DismissCallback;

public class BroadcastInfoClearer implements DismissCallback {

	@Override
	public void onFinished() {
		if(owner.pendingGifts.size() > 0) {
			RouletteDialog.sendNextGift(owner);
		}
		else {
			RelativeLayout infoLayout = (RelativeLayout)owner.activity.screen.activity.findViewById(R.id.broadcast_info_layout);
			infoLayout.removeAllViews();
			infoLayout.setVisibility(View.INVISIBLE);
			owner.activity.screen.refreshGiftState();
		}
	}
	
	public final RouletteDialog owner;
	
	public BroadcastInfoClearer(RouletteDialog owner)
	{
		this.owner = owner;
	}
}
