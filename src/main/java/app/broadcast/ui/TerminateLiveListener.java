/*
 * On yes in the terminate-live dialog, closes it and calls BroadcastScreen.blockUser for the
 * menu's screen and user with false, where the suspend and delete callbacks pass true.
 */
package app.broadcast.ui;

import android.content.DialogInterface;

public class TerminateLiveListener implements DialogInterface.OnClickListener
{
	public final app.broadcast.ui.ProfileMenuListener parent;

	public TerminateLiveListener(app.broadcast.ui.ProfileMenuListener parent)
	{
		this.parent = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		app.broadcast.ui.BroadcastScreen.blockUser(this.parent.holder, this.parent.profile, false);
	}
}
