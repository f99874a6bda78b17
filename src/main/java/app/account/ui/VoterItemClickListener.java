/*
 * Tap handler for the voters grid that opens the tapped voter's profile, with the id as a
 * PROFILE_ID extra and the person object cached under PERSON in the session.
 */
package app.account.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.ProfileActivity;

import app.model.Subscription;
import app.support.AppUtils;
import app.support.SessionManager;

public class VoterItemClickListener implements AdapterView.OnItemClickListener {
    public final VotersFragment fragment;
    public final MainActivity activity;

    public VoterItemClickListener(final VotersFragment fragment, final MainActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every item at a tapped position is taken to be a Subscription whose plan holds the
        // voter; there is no type check here.
        Long publicUserId = ((Subscription) fragment.adapter.getItem(position)).plan.userId;

        // Don't open the details page for current user
        if (!AppUtils.isCurrentUser(publicUserId)) {
            Intent intent = new Intent(activity, ProfileActivity.class);
            intent.putExtra("PROFILE_ID", publicUserId);
            SessionManager.getInstance().cache.put("PERSON", ((Subscription) fragment.adapter.getItem(position)).plan);
            activity.startActivity(intent);
        }
        // The grid is refreshed after every tap, also when the tapped entry is the current user.
        fragment.adapter.notifyDataSetChanged();
    }
}
