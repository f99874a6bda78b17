/*
 * Loads pages of travel plans from the server for one travel type and feeds them into the adapter
 * inherited from PagedGridController. onPageRequested records the page and runs request code 37
 * for type 0 or 38 for type 1 through the shared request helper. onPreExecute turns that code into
 * the request URL, and onPostExecute parses the JSON into UserProfile items. The adapter field
 * must be set before a page is requested, since responses are added to it.
 */
package app.travel;

import android.widget.GridView;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;

import app.api.mapper.ApiMapper;
import app.api.mapper.PagedGridController;
import app.model.ServerResult;
import app.model.UserProfile;
import app.network.RequestListener;
import app.support.StringUtils;
import app.account.ui.SearchTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TravelGridLoader extends PagedGridController implements RequestListener {
	public int travelType;

	public GridView gridView5;
	
	public TravelGridLoader(GridView gv, int travelType) {
		this.travelType = travelType;
		this.gridView5 = gv;
	}
	
	/**
	 * Both codes use the same endpoint. They differ in the travelType parameter and in the two
	 * flags passed to SearchTask.buildQueryString, which are swapped between them. Any other code
	 * gives null.
	 */
	@Override
	public String onPreExecute(MainActivity activity, int requestCode, Object... params) {
		switch (requestCode) {
		case 37: {
			String query = buildQuery();
			return StringUtils.getString(R.string.server_travel_loadall) + "?travelType=" + 0 + "&" + query + "&" + SearchTask.buildQueryString(false, true);
		}

		case 38: {
			String query = buildQuery();
			return StringUtils.getString(R.string.server_travel_loadall) + "?travelType=" + 1 + "&" + query + "&" + SearchTask.buildQueryString(true, false);
		}
		
		default: return null;
		}
	}

	@Override
	public void onPageRequested(int pageIndex) {
		this.pageIndex = pageIndex;
		
		switch (travelType) {
			case 0: MainActivity.appManager.requestHelper.executeTask(this, 37, true); break;
			case 1: MainActivity.appManager.requestHelper.executeTask(this, 38, true); break;
		}
	}
	
	@Override
	public void onPostExecute(MainActivity activity, int requestCode, ServerResult r) throws JSONException {
		if (requestCode == 38 || requestCode == 37) {
			if (r.success) {
				// Page 0 replaces the adapter's items, and later pages append to them.
				boolean append = pageIndex > 0;
				
				JSONObject json = r.response;
				UserProfile[] items = null;
				
				// A missing or JSON-null data field leaves items null, and so does an empty array.
				if (!json.isNull("data")) {
					Object data = json.get("data");
					
					if (data instanceof JSONArray) {
						JSONArray array = (JSONArray) data;
						
						if (array != null && array.length() > 0) {
							items = new UserProfile[array.length()];
							
							for (int i = 0; i < array.length(); i++)
								items[i] = ApiMapper.parseTravelPlan(array.getJSONObject(i));
						}
					}
					else {
						// A single object becomes a one-item array. A null-like value gives one
						// null entry, which the grid adapter binds as an empty view.
						items = new UserProfile[] { !StringUtils.isNullValue(data) ? ApiMapper.parseTravelPlan((JSONObject) data) : null };
					}
				}
				
				adapter.addItems(items, append);
				adapter.notifyDataSetChanged();
			}
		}
	}
}
