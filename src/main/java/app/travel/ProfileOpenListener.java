/*
 * Click handler that opens the profile screen for a grid item's account, sending its user ID as
 * the PROFILE_ID extra; it does nothing when that account belongs to the current user.
 */
package app.travel;

import android.content.Intent;
import android.view.View;

import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.ProfileActivity;

import app.model.UserProfile;
import app.support.AppUtils;

public class ProfileOpenListener implements View.OnClickListener {
	public final UserProfile item;
	public final MainActivity activity;
	
	public ProfileOpenListener(TravelGridAdapter outer, UserProfile item, MainActivity activity) {
		this.item = item;
		this.activity = activity;
	}
	
	public void onClick(View view) {
		if (AppUtils.isCurrentUser(item.account.userId)) return;
		
		Intent intent = new Intent(activity, ProfileActivity.class);
		intent.putExtra("PROFILE_ID", item.account.userId);
		activity.startActivity(intent);
	}
}
