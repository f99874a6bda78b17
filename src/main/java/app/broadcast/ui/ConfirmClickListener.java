/*
 * Handles a click that closes the screen's dialog and opens a block confirmation for the shown
 * user, with the signed-in user's cached id as the blocker.
 */
package app.broadcast.ui;

import android.view.View;

public class ConfirmClickListener implements View.OnClickListener
{
	/**
	 * Despite its name, this field holds the BroadcastScreen, and profile.profile is the user
	 * being shown.
	 */
	public final app.broadcast.ui.BroadcastScreen profile;

	public ConfirmClickListener(app.broadcast.ui.BroadcastScreen holder)
	{
		this.profile = holder;
	}

	@Override
	public void onClick(View v)
	{
		this.profile.dialog.dismiss();
		// Only the first callback does anything: it dispatches event 411 to the current user's
		// room with payload "userId|token", e.g. "42|abc"; the second callback is empty.
		app.notification.AppPromptDialogs.instance.showBlockConfirmDialog(
			app.api.mapper.AppState.instance.cache.userId, this.profile.profile.userId,
			new app.network.RequestHelper.Callback()
			{
				@Override
				public void onResult(Object... params)
				{
					app.broadcast.ui.BroadcastEventHandler broadcastConstants =
						ConfirmClickListener.this.profile.apiClient;
					broadcastConstants.dispatchEvent(broadcastConstants.screen.currentUser.roomId,
						ConfirmClickListener.this.profile.profile.userId + "|" + ConfirmClickListener.this.profile.profile.token, 411
					);
				}
			},
			new app.network.RequestHelper.Callback()
			{
				@Override
				public void onResult(Object... params)
				{
				}
			}
		);
	}
}
