/*
 * Item click handler for the search grid. It looks up the clicked User in the search task's
 * adapter and opens that person's profile. For a promotion placeholder, whose userId equals
 * ProfileGridAdapter.headerId, it instead opens the VIP page when maxAge is 0 or the boost-up page
 * when maxAge is 1.
 */
package app.account.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.erra.dating.app.R;
import com.mobile.eris.activity.BoostUpProfileActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.ProfileActivity;
import com.mobile.eris.activity.VipActivity;

import app.model.User;
import app.support.AppUtils;
import app.support.SessionManager;

public class SearchItemClickListener implements AdapterView.OnItemClickListener {

	public final SearchTask search;
	public final MainActivity activity;

	public SearchItemClickListener(SearchTask search, MainActivity activity) {
		this.search = search;
		this.activity = activity;
	}

	/*
	 * Opens the profile of a clicked person, or the VIP or boost up page for
	 * a clicked promotion item.
	 */
	@Override
	public void onItemClick(final AdapterView<?> adapter, final View v,
                            final int position, final long row) {

		final User person = (User) search.adapter.getItem(position);

		if (person != null) {

			// User clicked on a normal list item.
			if (!ProfileGridAdapter.headerId.equals(person.userId)) {
				final ImageView iv = v.findViewById(R.id.imageProfileView);
				// Clicks on the signed-in user's own tile do nothing.
				if (AppUtils.isCurrentUser(person.userId)) {
					return;
				}

				// Create our new intent.
				Intent profileIntent = new Intent(activity, ProfileActivity.class);
				profileIntent.putExtra("PROFILE_ID",
						person.userId);

				// The clicked tile image's current width and height travel with the profile id.
				profileIntent.putExtra("WIDTH", iv.getWidth());
				profileIntent.putExtra("HEIGHT", iv.getHeight());
				profileIntent.putExtra("fromSearchResults", "true");

				// The full User object is handed to the profile screen through the session cache
				// under "PERSON", not through the intent.
				SessionManager.getInstance().cache.put("PERSON", person);

				// Start profile activity via this intent
				activity.startActivity(profileIntent);
			} else {
				if (person.maxAge == null) {
					return;
				}
				Intent intent = null;
				if (person.maxAge == 0) {
					intent = new Intent(activity.getApplicationContext(), VipActivity.class);
				} else if (person.maxAge == 1) {
					intent = new Intent(activity.getApplicationContext(), BoostUpProfileActivity.class);
				} else {
					// A placeholder with any other maxAge value is ignored.
					return;
				}
				activity.startActivity(intent);
			}
		}
	}

}
