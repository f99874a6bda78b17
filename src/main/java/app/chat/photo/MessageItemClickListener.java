/*
 * Opens the profile screen for a tapped Account row in the NotificationPanel's adapter. The user's
 * id goes in a PROFILE_ID intent extra, and the User object is placed in the session cache under
 * "PERSON". Taps on other item types, or on the current user's own row, do not navigate.
 */
package app.chat.photo;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.ProfileActivity;

import app.model.Account;
import app.support.AppUtils;
import app.support.SessionManager;

public class MessageItemClickListener implements AdapterView.OnItemClickListener
{
	public final NotificationPanel controller;
	public final MainActivity activity;

	public MessageItemClickListener(NotificationPanel controller, MainActivity activity)
	{
		this.controller = controller;
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Positions that hold any type other than Account are ignored.
		if (controller.adapter.getItem(position) instanceof Account)
		{
			Account item = (Account) controller.adapter.getItem(position);

			if (AppUtils.isCurrentUser(item.user.userId) == false) {
				Intent intent = new Intent(activity, ProfileActivity.class);
				intent.putExtra("PROFILE_ID", item.user.userId);
				SessionManager.getInstance().cache.put("PERSON", item.user);

				activity.startActivity(intent);
			}
			// This runs whether or not a profile was opened, so every Account tap redraws the
			// grid.
			controller.adapter.notifyDataSetChanged();

		}
	}
}
