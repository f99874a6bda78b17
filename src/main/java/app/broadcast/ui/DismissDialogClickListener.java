/*
 * Closes the loading dialog stored as the tag of dialogLoadingView, then stops all commands of the
 * screen's command handler. The tag must hold an AlertDialog, or the cast fails.
 */
package app.broadcast.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

public class DismissDialogClickListener implements View.OnClickListener
{
	public final BroadcastScreen owner;
	public final View dialogLoadingView;

	public DismissDialogClickListener(BroadcastScreen owner, View dialogLoadingView)
	{
		this.owner = owner;
		this.dialogLoadingView = dialogLoadingView;
	}

	@Override
	public void onClick(View v)
	{
		// Dismiss dialog
		AlertDialog dialog = (AlertDialog) dialogLoadingView.getTag();
		dialog.dismiss();
		owner.getCommandHandler().stopAll();
	}
}
