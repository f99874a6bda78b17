/*
 * Handles the moderation items of a user's popup menu on a broadcast screen. Suspend and delete go
 * to the profile menu's confirmation with codes "S" and "D". Remove-from-group and terminate-live
 * each build a yes/no dialog whose yes listener holds this object and reads the screen and user
 * from it. Every path returns false, so the click is never reported as consumed.
 */
package app.broadcast.ui;

import android.content.DialogInterface;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.erra.dating.app.R;

import app.support.CrashReporter;
import app.support.StringUtils;

public class ProfileMenuListener implements PopupMenu.OnMenuItemClickListener
{
	public final app.broadcast.ui.BroadcastScreen holder;
	/**
	 * When true, remove-from-group is refused with a toast instead of a dialog.
	 */
	public final boolean isOwner;
	public final app.model.User profile;

	public ProfileMenuListener(app.broadcast.ui.BroadcastScreen holder, boolean isOwner, app.model.User profile)
	{
		this.holder = holder;
		this.isOwner = isOwner;
		this.profile = profile;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.profile_menu_report_suspend:
				app.account.ui.ProfileMenu.instance.confirmProfileAction(this.profile, "S",
					new app.broadcast.ui.SuspendCallback(this)
				);
				return false;
			case R.id.profile_menu_report_delete:
				app.account.ui.ProfileMenu.instance.confirmProfileAction(this.profile, "D",
					new app.broadcast.ui.DeleteCallback(this)
				);
				return false;
		}
		// Only the remove-from-group branch is inside this try; an exception there is reported and
		// ends the click.
		try
		{
			if (item.getItemId() == R.id.profile_menu_report_removefromgroup)
			{
				if (this.isOwner) {
                    this.holder.activity.showToast("You can not do this operation for group owner");
                }
				else
				{
					AlertDialog.Builder builder =
						new AlertDialog.Builder(this.holder.activity, R.style.RoundedDialog);
					builder.setPositiveButton(
						StringUtils.getString(R.string.general_yes),
						new app.broadcast.ui.RemoveMemberListener(this)
					).setNegativeButton(
						StringUtils.getString(R.string.general_no),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						}
					);

					// No dialog is shown while the activity is finishing, since showing one on a
					// closing window can fail; the built listeners are then dropped unused.
					if (!this.holder.activity.isFinishing()) {
                        builder.setTitle(StringUtils.getString(R.string.general_confirmation))
                                .setMessage(StringUtils.getString(R.string.broadcast_group_member_remove_confirm)).create().show();
                    }
				}
				return false;

			}
		}
		catch (Exception e)
		{
			CrashReporter.report(e, true);
			return false;
		}
		// Reached only for ids other than suspend, delete and remove-from-group; any other
		// unmatched id falls through to return false with no action.
		if (item.getItemId() == R.id.profile_menu_report_terminatelive)
		{
			AlertDialog.Builder builder =
				new AlertDialog.Builder(this.holder.activity, R.style.RoundedDialog);
			builder.setPositiveButton(
				StringUtils.getString(R.string.general_yes),
				new app.broadcast.ui.TerminateLiveListener(this)
			).setNegativeButton(
				StringUtils.getString(R.string.general_no),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}
			);

			// The same finishing check guards this dialog; its message is a looked-up string with
			// "?" appended.
			if (!this.holder.activity.isFinishing()) {
                builder.setTitle(StringUtils.getString(R.string.general_confirmation))
                        .setMessage(StringUtils.lookup("dDVk3u4dFqHaPLygNVGZYuHmE6wh1Go2tBiHQKRVbHsQwtdQcJLCuw==")
                                + "?").create().show();
            }
		}
		return false;
	}
}
