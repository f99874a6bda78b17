/*
 * Loads a paged grid of the profiles tied to one profile id. init wires the grid to a
 * PeopleGridAdapter and a click listener, then requests page 0. Each page request stores its index
 * and runs request 95. onPreExecute builds that request's URL from the profile id plus the
 * controller's paging query. onPostExecute parses the response into users, adds them to the grid
 * and writes the number of real users to the screen.
 */
package app.account.ui;

import android.widget.GridView;
import android.widget.TextView;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.OtherProfilesActivity;

import org.json.JSONException;

import app.api.mapper.ApiMapper;
import app.api.mapper.PagedGridController;
import app.model.ServerResult;
import app.model.User;
import app.network.RequestListener;
import app.support.SessionManager;
import app.util.Util;

public class OtherProfilesLoader extends PagedGridController implements RequestListener {

	public OtherProfilesActivity activity;
	public MainActivity mainActivity;
	public Long profileId;

	public void init(OtherProfilesActivity activity, Long profileId) {
		this.activity = activity;
		this.mainActivity = SessionManager.getInstance().activity;
		this.profileId = profileId;
		GridView gridView = (GridView) this.activity.findViewById(R.id.people_grid_view);
		// The adapter is built with the session's main activity, not with the
		// OtherProfilesActivity that owns the grid.
		adapter = new PeopleGridAdapter(mainActivity, null);
		gridView.setOnItemClickListener(new ProfileItemClickListener(this));
		attachToGrid(gridView);
		onPageRequested(0);
	}

	@Override
	public void onPageRequested(int pageNumber) {
		// pageIndex is set before the task runs so that both onPreExecute and onPostExecute see
		// the page being loaded.
		pageIndex = pageNumber;
		mainActivity.appManager.requestHelper.executeTask(this, 95, true);
	}

	@Override
	public void onPostExecute(MainActivity activity, int requestId, ServerResult result) throws JSONException {
		if (requestId == 95) {
			if (result.success) {
				// Page 0 replaces the grid's items; any later page is appended to them.
				boolean attachItems = pageIndex > 0;
				PeopleGridAdapter adapter = (PeopleGridAdapter) super.adapter;
				User[] paramProfiles = ApiMapper.parseProfiles(result.response);
				adapter.addItems(paramProfiles, attachItems);
				adapter.notifyDataSetChanged();

				// count users in total
				int usersCount = 0;
				// Counts every item in the adapter, not just this page; items that are not User,
				// or whose userId is null, zero or negative, are skipped.
				for (int i = 0; i < adapter.getCount(); i++) {
					Object item = adapter.getItem(i);
					if (item instanceof User) {
						User user = (User) item;
						if (user.userId != null && user.userId > 0)
							usersCount++;
					}
				}

				// display the users count
				TextView v = ((TextView) this.activity.findViewById(R.id.other_profiles_count));
				v.setText(String.valueOf(usersCount));
			}
		}
	}
	
	@Override
	public String onPreExecute(MainActivity activity, int requestId, Object... params) {
		String urlGrp = null;
		if (requestId == 95) {
			StringBuilder sb = new StringBuilder();
			Util.appendFormattedAndString(R.string.server_otherprofiles_load, new Object[]{}, sb, "?profileId=");
			// Example: profileId 42 gives the base path, then "?profileId=42&", then whatever
			// buildQuery returns for the current page.
			sb.append(profileId).append("&").append(buildQuery());
			urlGrp = sb.toString();
		}
		// Stays null for any request id other than 95.
		return urlGrp;
	}
}
