/*
 * Applies a broadcast on/off choice confirmed in a dialog. The chosen state is set on the screen
 * and on its current user, the visible menu item is swapped, the broadcaster service is sent the
 * broadcast details again, and an event carrying the new state is dispatched.
 */
package app.broadcast.ui;

import android.content.DialogInterface;
import android.view.MenuItem;

import com.mobile.eris.broadcast.BroadcasterService;

public class BroadcastToggleListener implements DialogInterface.OnClickListener
{
	public final BroadcastScreen owner;
	public final boolean checked;
	public final MenuItem fontItem;
	public final MenuItem toggleOn;

	public BroadcastToggleListener(BroadcastScreen owner, boolean checked, MenuItem fontItem, MenuItem toggleOn)
	{
		this.owner = owner;
		this.checked = checked;
		this.fontItem = fontItem;
		this.toggleOn = toggleOn;
	}

	@Override
	public void onClick(DialogInterface dialog, int id)
	{
		dialog.dismiss();
		owner.enabled = checked;
		owner.currentUser.active = checked;
		// The font item is shown only while broadcasting is off, and the toggle item only while it
		// is on.
		fontItem.setVisible(!checked);
		toggleOn.setVisible(owner.enabled);

		BroadcasterService service = owner.activity.broadcasterService;
		// Passes the current user's count, credentials, mute flag, room and stream URL together
		// with the new enabled state.
		service.requestBroadcastAdd(owner.enabled, owner.currentUser.count, owner.currentUser.nickname, owner.currentUser.password, owner.currentUser.token, owner.currentUser.muted, owner.currentUser.flagA, owner.currentUser.roomId, owner.currentUser.streamUrl, true);
		owner.refreshDisplay(true);

		// Send the new state through the event handler
		owner.apiClient.dispatchEvent(owner.apiClient.screen.currentUser.roomId, String.valueOf(owner.enabled), 441);
	}
}
