/*
 * Loads the people who viewed the current user's profile into a paged grid. setupVisitorsView
 * builds the grid, adapter and click handler, lowers the visitor badge and requests page 0; the
 * request helper then calls onPreExecute for the URL and onPostExecute with the reply, which is
 * parsed into Like items and merged into the adapter. Request code 13 loads a page and 21 removes
 * visitors.
 */
package app.account.ui;

import android.widget.GridView;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.mapper.ActivityStack;
import app.api.mapper.ApiMapper;
import app.api.mapper.AppState;
import app.api.mapper.PagedGridController;
import app.model.Like;
import app.model.ServerResult;
import app.network.RequestHelper;
import app.network.RequestListener;
import app.notification.BadgeCounter;
import app.support.SessionManager;
import app.support.StringUtils;

public class VisitorsFragment extends PagedGridController implements RequestListener {
    public void setupVisitorsView(final RequestHelper owner) {
        // Create a grid view for loading the profile view status
        MainActivity activity = owner.getMainActivity();
        GridView gridView = (GridView) ActivityStack.instance.getCurrentActivity().getViewFromLayout(R.layout.people_grid_view, R.id.people_grid_view);

        // Create a new adapter for the visitors grid view
        adapter = new VisitorsGridAdapter(activity, null);
        gridView.setOnItemClickListener(new VisitorItemClickListener(this, activity));
        activity.showDynamicContent(gridView, R.string.left_menu_visitors);
        // Clear the notification
        BadgeCounter.instance.decrementCount("TYPE_VISITOR", Long.parseLong(String.valueOf(50)));
        attachToGrid(gridView);
        onPageRequested(0);
        // loadPage uses the same profileviewlist key and page 0 that onPostExecute passes to
        // cacheData.
        loadPage("profileviewlist", 0);
    }

    @Override
    public void onPageRequested(int pageIndex) {
        this.pageIndex = pageIndex;
        // The last argument is true only for pages after the first.
        SessionManager.getInstance().activity.appManager.requestHelper.executeTask(this, 13, this.pageIndex > 0);
    }

    @Override
    public String onPreExecute(MainActivity activity, int requestCode, Object... args) {
        if (requestCode == 13) {
            StringBuilder builder = new StringBuilder();
            app.util.Util.appendFormattedAndString(R.string.server_visitors_load, new Object[0], builder, "?accountId=");
            // With user id 42 the URL is the formatted server_visitors_load text, then
            // "?accountId=42&", then buildQuery().
            return builder.append(AppState.instance.cache.userId).append("&").append(buildQuery()).toString();
        } else if (requestCode == 21) {
            StringBuilder builder = new StringBuilder();
            app.util.Util.appendFormattedAndString(R.string.server_visitors_remove, new Object[0], builder, "?visitorIds=");
            // args[0] is appended unchanged after visitorIds=, so a removal call needs at least
            // one argument.
            return builder.append(args[0]).append("&").append(buildQuery()).toString();
        }

        return null;
    }

    @Override
    public void onPostExecute(MainActivity activity, int requestCode, ServerResult response) throws JSONException {
        if ((requestCode == 13 || requestCode == 21) && response.success) {
            // A load of page 1 or later appends; page 0 and every removal reply replace the
            // adapter's items.
            final boolean isAdd = (requestCode == 13 ? pageIndex > 0 : false);
            final JSONObject result = response.response;

            // Parse the received data
            Object data = null;
            if (!result.isNull("data"))
                data = result.get("data");
            Like[] likes = null;

            // Parse the Like data
            if (data instanceof JSONArray) {
                if (data != null && ((JSONArray)data).length() > 0) {
                    likes = new Like[((JSONArray)data).length()];
                    for (int i = 0; i < ((JSONArray)data).length(); i++)
                        likes[i] = ApiMapper.parsePersonRelation(((JSONArray)data).getJSONObject(i));
                }
            } else if (data != null) {
                likes = new Like[] {(!StringUtils.isNullValue(data) ? ApiMapper.parsePersonRelation((JSONObject)data) : null)};
            }

            // Add data to an adapter
            adapter.addItems(likes, isAdd);
            adapter.notifyDataSetChanged();

            // Cache profile view list if it's a initial load
            if(requestCode == 13)
                cacheData(likes, "profileviewlist",0);
        }
    }
}
