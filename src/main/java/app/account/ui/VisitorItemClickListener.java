/*
 * Tap handler for the visitors grid that opens the tapped visitor's profile, passing the id as an
 * extra and the person object through the session cache.
 */
package app.account.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.ProfileActivity;

import app.model.Like;
import app.support.AppUtils;
import app.support.SessionManager;

public class VisitorItemClickListener implements AdapterView.OnItemClickListener {
    public final VisitorsFragment fragment;
    public final MainActivity activity;

    public VisitorItemClickListener(final VisitorsFragment fragment, final MainActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only Like items react; a tap on any other item in the adapter does nothing.
        if(fragment.adapter.getItem(position) instanceof Like) {
            Long publicUserId = ((Like) fragment.adapter.getItem(position)).likedUser.userId;

            // Don't open the details page for current user
            if (!AppUtils.isCurrentUser(publicUserId)) {
                Intent intent = new Intent(activity, ProfileActivity.class);
                intent.putExtra("PROFILE_ID", publicUserId);
                // The person is cached under PERSON before startActivity, next to the PROFILE_ID
                // extra.
                SessionManager.getInstance().cache.put("PERSON", ((Like) fragment.adapter.getItem(position)).likedUser);
                activity.startActivity(intent);
            }
            // The grid is refreshed after any Like tap, including taps on the current user's own
            // entry.
            fragment.adapter.notifyDataSetChanged();
        }
    }
}
