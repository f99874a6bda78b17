/*
 * Loads a group's members page by page into a grid through the app's request helper, using task id
 * 102. setupGrid must run first: it stores the group, load type and search params, builds the
 * adapter and click listener, attaches the grid and requests page 0. Each page request goes
 * through onPreExecute, which builds the query string, and onPostExecute, which parses the
 * response into DatedRecord items for the adapter. onPostExecute also raises the group's counters
 * and updates the activity title.
 */
package app.broadcast.ui;

import android.widget.GridView;

import com.erra.dating.app.R;
import com.mobile.eris.activity.GroupMembersActivity;
import com.mobile.eris.activity.MainActivity;

import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.mapper.ApiMapper;
import app.api.mapper.PagedGridController;
import app.model.DatedRecord;
import app.model.ServerResult;
import app.model.Group;
import app.network.RequestListener;
import app.support.SessionManager;
import app.support.StringUtils;
import app.util.Util;

/**
 * Loads the members of a group into a paged grid.
 *
 */
public class GroupMembersTask extends PagedGridController implements
        RequestListener {

    /** Search Params. */
    public Map<String, String> searchParams = null;
    /** Group. */
    public Group group;
    /** activity Parent. */
    public GroupMembersActivity activity;
    /** Load Type. */
    public String loadType;

    /**
     * This method is used to get more results.
     *
     * @param pageIndex the index
     */
    @Override
    public void onPageRequested(final int pageIndex) {
        // The page index is stored before the request, so onPostExecute can tell the first page
        // from later ones.
        this.pageIndex = pageIndex;
        // Fails with a NullPointerException before any request if the session has no main
        // activity.
        Objects.requireNonNull(SessionManager.getInstance().activity);
        // Task id 102 is the only id handled by onPreExecute and onPostExecute.
        MainActivity.appManager.requestHelper.executeTask(this, 102, true);
    }

    public void setupGrid(final GroupMembersActivity activity, Group group,
            String loadType, Map<String, String> searchParams) {
        this.activity = activity;
        this.group = group;
        this.loadType = loadType;
        this.searchParams = searchParams;
        MainActivity mActivity = SessionManager.getInstance().activity;
        GridView grid = (GridView) activity
                .findViewById(R.id.groupmembers_grid_view);
        // The adapter must exist before attachToGrid and the first page request, since
        // onPostExecute adds items to it.
        this.adapter = new GroupMembersAdapter(mActivity, activity,
                this.group, this.loadType, null);
        grid.setOnItemClickListener(new ProfileItemClickListener(this,
                mActivity));
        super.attachToGrid(grid);
        this.onPageRequested(0);
    }

    @Override
    public void onPostExecute(MainActivity activity, int taskId,
            ServerResult result) throws JSONException {
        int affectedRows = 0;
        if (result != null && result.success) {
            switch (taskId) {
            case 102:
                // Passed to addItems, so page 0 is handled differently from later pages.
                final boolean isPageLoad = this.pageIndex > 0;
                JSONObject response = result.response;
                DatedRecord[] data = null;
                // A missing or null data field leaves data null, and so does an empty array. An
                // array of two objects gives two parsed records. A single non-array value gives an
                // array of one, whose entry is null when StringUtils.isNullValue is true for it.
                if (!response.isNull("data")) {
                    Object o = response.get("data");
                    if (o != null) {
                        if (o instanceof JSONArray) {
                            JSONArray records = (JSONArray) o;
                            if (records.length() > 0) {
                                data = new DatedRecord[records.length()];
                                for (int i = 0; i < records.length(); i++) {
                                    JSONObject member = records.getJSONObject(i);
                                    data[i] = ApiMapper
                                            .parseStreamMember(member);
                                }
                            }
                        } else {
                            data = new DatedRecord[1];
                            data[0] = StringUtils.isNullValue(o) ? null
                                    : ApiMapper
                                            .parseStreamMember((JSONObject) o);
                        }
                    }
                }
                adapter.addItems(data, isPageLoad);
                adapter.notifyDataSetChanged();
                // affectedRows is the adapter's total count after the merge, not the size of this
                // page.
                affectedRows = adapter.getCount();

                if (group != null) {
                    // maxAge (for load type R) and minAge (for load type M) only ever grow to the
                    // item count. With maxAge 10, a count of 25 sets it to 25, while a count of 5
                    // leaves it at 10.
                    if ("R".equals(loadType)) {
                        if (adapter.getCount() > group.maxAge)
                            group.maxAge = adapter.getCount();
                    }

                    if ("M".equals(loadType)) {
                        if (adapter.getCount() > group.minAge)
                            group.minAge = adapter.getCount();
                    }
                    // The title is refreshed this way only outside a details search.
                    if (!isDetailsSearch())
                        this.activity.refreshTitle();
                }
            }
        }
        // For a details search the title shows the count even when the request failed, in which
        // case affectedRows is still 0.
        if (isDetailsSearch())
            this.activity.setTitleCount(affectedRows);
    }

    @Override
    public String onPreExecute(MainActivity aActivity, int taskId,
            Object... params) {
        switch (taskId) {
        case 102:
            // searchBy stays empty unless this is a details search with a memberName. Any
            // ampersand in the name becomes a caret, so "a&b" is sent as "a^b" and cannot break
            // the query string.
            String searchBy = "";
            if (searchParams != null
                    && "details".equals(searchParams.get("searchType"))) {
                if (searchParams.get("memberName") != null) {
                    searchBy = Util.builderOf("&memberName=")
                            .append(searchParams.get("memberName").replaceAll("\\&", "\\^")).toString();
                }
            }
            StringBuilder result = new StringBuilder();
            // The base path comes from a string resource, and "?groupId=" is appended to it.
            Util.appendFormattedAndString(R.string.server_group_loadmembers,
                    new Object[0], result, "?groupId=");
            // The result has the form
            // base?groupId=<startId>&loadType=<type>[&memberName=<name>]&<paging query>. group
            // must be non-null here.
            return result.append(group.startId).append("&loadType=")
                    .append(loadType).append(searchBy).append("&")
                    .append(buildQuery()).toString();
        }
        // Any other task id produces no request path.
        return null;
    }

    /**
     * Check if this is a details search.
     *
     */
    public final boolean isDetailsSearch() {
        return searchParams != null
                && "details".equals(searchParams.get("searchType"));
    }
}
