/*
 * Callback given to the profile menu's "D" action; any result calls BroadcastScreen.blockUser for
 * the menu's screen and user with true.
 */
package app.broadcast.ui;

public class DeleteCallback implements app.network.RequestHelper.Callback
{
	public final app.broadcast.ui.ProfileMenuListener parent;

	public DeleteCallback(app.broadcast.ui.ProfileMenuListener parent)
	{
		this.parent = parent;
	}

	@Override
	public void onResult(Object... params)
	{
		app.broadcast.ui.BroadcastScreen.blockUser(this.parent.holder, this.parent.profile, true);
	}
}
