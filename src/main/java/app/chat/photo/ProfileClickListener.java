/*
 * Opens the profile screen for one user when a view is clicked, passing the id as PROFILE_ID and
 * the User through the session cache under "PERSON".
 */
package app.chat.photo;

import android.content.Intent;
import android.view.View;

import com.mobile.eris.activity.ProfileActivity;

import app.base.ui.BaseActivity;
import app.model.User;
import app.support.AppUtils;
import app.support.SessionManager;

public class ProfileClickListener implements View.OnClickListener
{
	public final User person;
	public final BaseActivity activity;

	public ProfileClickListener(ChatListAdapter chatService, User person, BaseActivity activity)
	{
		this.person = person;
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		// Either check alone is enough to suppress navigation to the user's own profile.
		if (person.isCurrentUser() || AppUtils.isCurrentUser(person.userId)) return;

		Intent intent = new Intent(activity, ProfileActivity.class);
		intent.putExtra("PROFILE_ID", person.userId);

		SessionManager.getInstance().cache.put("PERSON", person);

		activity.startActivity(intent);
	}
}
