/*
 * Loads pages of groups into a grid and sends member actions for a group to the server. init binds
 * a GroupListAdapter to the grid and requests page 0. Each page request stores pageIndex and runs
 * request 98; onPreExecute builds its path from searchParams, and onPostExecute merges the result
 * into the adapter, replacing the list for page 0 and appending for later pages. processMember
 * runs request 101 with group id, profile id and action as arguments.
 */
package app.broadcast.ui;

import android.widget.GridView;

import com.erra.dating.app.R;
import com.mobile.eris.activity.GroupListActivity;
import com.mobile.eris.activity.MainActivity;

import app.api.mapper.ApiMapper;
import app.api.mapper.PagedGridController;
import app.model.ServerResult;
import app.model.Group;
import app.network.RequestListener;
import app.support.SessionManager;
import app.support.StringUtils;
import app.support.CrashReporter;
import app.util.Util;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;

public class GroupListLoader extends PagedGridController implements RequestListener {
    public GroupListActivity groupActivity;
    public Map<String, String> searchParams = null;
    /**
     * Taken from the session when the loader is created and read again in init; it must be
     * non-null before any request is sent.
     */
    public MainActivity mainActivity = SessionManager.getInstance().activity;

    public void init(GroupListActivity activity5, Map<String, String> params) {
        groupActivity = activity5;
        mainActivity = SessionManager.getInstance().activity;

        searchParams = params;
        GridView grid = activity5.findViewById(R.id.group_grid_view);
        adapter = new GroupListAdapter(mainActivity, activity5, this, null);

        grid.setOnItemClickListener(new GridItemClickListener(this));
        attachToGrid(grid);
        onPageRequested(0); // load the first page
    }

    @Override
    public String onPreExecute(final MainActivity activity, int requestCode, final Object... args) {
        // Request codes other than 98 and 101 get a null path.
        String path = null;
        if (requestCode == 98) {
            String query = "";
            StringBuffer filter = new StringBuffer();
            if (searchParams != null) {// Init search filters
                String searchType = searchParams.get("searchType");
                // searchType is always written first, even when the map has no such key, and in
                // that case the text "null" is sent.
                filter.append("searchType=" + searchType + "&");
                if ("owner".equals(searchType) || "member".equals(searchType)) {
                    filter.append("profileId=" + searchParams.get("profileId") + "&");
                } else if ("user_groups".equals(searchType)) {
                    filter.append("profileId=" + searchParams.get("profileId") + "&");
                } else if ("details".equals(searchType)) {
                    if (searchParams.get("groupName") != null) {
                        // Ampersands in the group name are replaced by '^' so they cannot split
                        // the query; for example "Rock & Roll" becomes "Rock ^ Roll".
                        filter.append("groupName=" + searchParams.get("groupName").replaceAll("\\&", "\\^") + "&");
                    }
                } else if ("group".equals(searchType)) { // filter by group id
                    if (searchParams.get("groupId") != null) {
                        filter.append("groupId=" + searchParams.get("groupId") + "&");
                    }
                }
                query = filter.toString();
            }
            // For searchType "owner" and profileId 7 the query part is
            // "searchType=owner&profileId=7&", and the output of buildQuery() follows directly
            // after it.
            path = StringUtils.getString(R.string.server_group_load) + "?" + query + buildQuery();
        } else if (requestCode == 101) {
            StringBuilder sb = new StringBuilder();
            Util.appendFormattedAndString(R.string.server_group_processmember, new Object[0], sb, "?groupId=");
            // args must hold the group id, profile id and action in that order, as processMember
            // passes them.
            path = sb.append(args[0]).append("&profileId=").append(args[1]).append("&action=").append(args[2]).toString();
        }
        return path;
    }

    // Set the next page of results into the image grid
    @Override
    public void onPageRequested(int pageIndex) {
        // pageIndex is set before the task runs because onPostExecute reads it to choose between
        // replacing and appending.
        this.pageIndex = pageIndex;
        Objects.requireNonNull(mainActivity);
        MainActivity.appManager.requestHelper.executeTask(this, 98, true);
    }

    public void processMember(Long groupId, Long profileId, String action) {
        try {
            Objects.requireNonNull(mainActivity);
            MainActivity.appManager.requestHelper.executeTask(this, 101, true, String.valueOf(groupId), String.valueOf(profileId), action);
        } catch (Exception e) {
            CrashReporter.report(e, true);
        }
    }

    @Override
    public void onPostExecute(MainActivity activity, int requestCode, ServerResult result) throws JSONException {
        if (requestCode == 98) {
            if (result.success) {
                Group[] items = null;
                // When data is missing or JSON null, items stays null and is still passed to
                // addItems.
                boolean isAppend = (pageIndex > 0);
                if (!result.response.isNull("data")) {
                    items = ApiMapper.parseStreamGroups(result.response.get("data"));
                }
                // Merge new data into list
                adapter.addItems(items, isAppend);
                adapter.notifyDataSetChanged();
            }
        } else if (requestCode == 101) {
            boolean success = result.success;
        }
    }
}
