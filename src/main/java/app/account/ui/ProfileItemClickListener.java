/*
 * Opens the profile screen for a tapped cell in the owner loader's grid, passing the user id as
 * PROFILE_ID and caching the tapped user under "PERSON". Cells that are not users, and the
 * signed-in user's own cell, do nothing.
 */
package app.account.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.mobile.eris.activity.ProfileActivity;

import app.model.User;
import app.support.AppUtils;
import app.support.SessionManager;

public class ProfileItemClickListener implements AdapterView.OnItemClickListener {

	public final OtherProfilesLoader owner;

	public ProfileItemClickListener(final OtherProfilesLoader owner) {
		this.owner = owner;
	}

	@Override
	public void onItemClick(AdapterView<?> p, View v, int position, long id) {
		if (owner.adapter.getItem(position) instanceof User) {
			Long itemId = ((User) owner.adapter.getItem(position)).userId;
			if (!AppUtils.isCurrentUser(itemId)) {
				Intent intent = new Intent(owner.activity, ProfileActivity.class);
				intent.putExtra("PROFILE_ID", itemId);
				// The cache entry is written before startActivity, so it is already in place when
				// the profile screen starts.
				SessionManager.getInstance().cache.put("PERSON", (User) owner.adapter.getItem(position));
				owner.activity.startActivity(intent);
			}
		}
	}
}
