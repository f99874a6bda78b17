/*
 * Opens the profile of a tapped group member. It uses the adapter of the owning GroupMembersTask
 * to find the record at the tapped position; rows that are not DatedRecord are ignored.
 */
package app.broadcast.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.ProfileActivity;

import app.model.DatedRecord;
import app.support.AppUtils;
import app.support.SessionManager;

public class ProfileItemClickListener implements AdapterView.OnItemClickListener
{
    public final GroupMembersTask owner;
    public final MainActivity activity;

    public ProfileItemClickListener(GroupMembersTask owner, MainActivity activity)
    {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Object item = owner.adapter.getItem(position);

        if (item instanceof DatedRecord)
        {
            Long profId = ((DatedRecord) owner.adapter.getItem(position)).owner.userId;

            // Tapping your own entry does not open a profile.
            if (!AppUtils.isCurrentUser(profId))
            {
                Intent intent = new Intent(activity, ProfileActivity.class);
                intent.putExtra("PROFILE_ID", profId);
                // The person is put in the session cache under PERSON before the activity starts,
                // alongside PROFILE_ID in the intent.
                SessionManager.getInstance().cache.put("PERSON", ((DatedRecord) owner.adapter.getItem(position)).owner);
                activity.startActivity(intent);
            }

            // The list is refreshed after any DatedRecord tap, including taps on the current user.
            owner.adapter.notifyDataSetChanged();
        }
    }
}
