/*
 * Opens the profile of the person on a tapped gift cell. The user id is read from the fragment's
 * current adapter at the tapped position, and taps on the current user's own entry are ignored.
 * Otherwise the user object is cached under "PERSON", ProfileActivity is started with the id as
 * "PROFILE_ID", and the grid is told to redraw.
 */
package app.broadcast.gifts;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.ProfileActivity;

import app.model.Account;
import app.support.AppUtils;
import app.support.SessionManager;

public class GiftItemClickListener implements AdapterView.OnItemClickListener
{
	public final GiftFragment fragment;
	public final MainActivity activity;
	
	public GiftItemClickListener(GiftFragment fragment, MainActivity activity) {
		this.fragment = fragment;
		this.activity = activity;
	}

	@Override
	public void onItemClick (AdapterView<?> adapter, View view, int position, long id)
	{
		// The adapter is read through the fragment at click time, so the listener follows
		// whichever adapter the fragment holds at that moment.
		Long profileId = ((Account)fragment.adapter.getItem(position)).user.userId;
		
		if(!AppUtils.isCurrentUser(profileId))
		{
			final Intent intent = new Intent(activity, ProfileActivity.class);
	        intent.putExtra("PROFILE_ID", profileId);

			SessionManager.getInstance().cache.put("PERSON", ((Account)fragment.adapter.getItem(position)).user); // also place in cache

			activity.startActivity(intent);

			fragment.adapter.notifyDataSetChanged();
		}
	}
}
