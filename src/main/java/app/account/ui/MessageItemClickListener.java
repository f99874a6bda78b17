/*
 * Opens the profile screen for the author of a tapped comment row, unless the author is the
 * signed-in user, and then refreshes the list.
 */
package app.account.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.ProfileActivity;

import app.model.TimedRecord;
import app.support.AppUtils;
import app.support.SessionManager;
import app.support.CrashReporter;

/**
 * Click handler for message list items
 * 
 * 
 */
public class MessageItemClickListener implements AdapterView.OnItemClickListener {

	public final CommentListTask adapter;
	public final MainActivity activity;

	public MessageItemClickListener(CommentListTask adapter, MainActivity activity) {
		this.adapter = adapter;
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
		try {
			// Rows whose item is not a TimedRecord are ignored entirely, including the list
			// refresh.
			if (adapter.adapter.getItem(position) instanceof TimedRecord) {
				Long profileId = ((TimedRecord) adapter.adapter.getItem(position)).profile.userId;

				if (!AppUtils.isCurrentUser(profileId)) {

					// open profile dialog
					Intent intent = new Intent(activity, ProfileActivity.class);
					intent.putExtra("PROFILE_ID", profileId);

					// The tapped author's user record is put into the session cache under PERSON
					// before the activity starts.
					SessionManager.getInstance().cache.put("PERSON", ((TimedRecord) adapter.adapter.getItem(position)).profile);

					activity.startActivity(intent);
				}

				// This runs for every TimedRecord tap, including taps on the user's own rows.
				adapter.adapter.notifyDataSetChanged();
			}
		}
		catch (Exception e) {
			CrashReporter.report(e, true);
		}
	}

}
