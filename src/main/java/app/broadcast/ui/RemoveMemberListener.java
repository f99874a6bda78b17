/*
 * On yes in the remove-member dialog, calls processMember with the current user's
 * settings.startId, the user's id and "remove", closes the dialog, refreshes the screen, then
 * dispatches event 426 to the room.
 */
package app.broadcast.ui;

import android.content.DialogInterface;

public class RemoveMemberListener implements DialogInterface.OnClickListener
{
	public final app.broadcast.ui.ProfileMenuListener parent;

	public RemoveMemberListener(app.broadcast.ui.ProfileMenuListener parent)
	{
		this.parent = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Created on first use
		if (this.parent.holder.actionLogger == null) {
            this.parent.holder.actionLogger = new GroupListLoader();
        }
		this.parent.holder.actionLogger.processMember(this.parent.holder.currentUser.settings.startId, this.parent.profile.userId, "remove");
		dialog.dismiss();
		this.parent.holder.refreshDisplay(true);

		// Payload joins userId, accountId, token and profileId with "|", e.g. "7|12|tok|3".
		this.parent.holder.apiClient.dispatchEvent(this.parent.holder.apiClient.screen.currentUser.roomId,
			this.parent.profile.userId + "|" + this.parent.profile.accountId + "|" + this.parent.profile.token + "|" + this.parent.profile.profileId, 426
		);
	}
}
