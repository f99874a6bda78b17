package app.chat.photo;

import android.widget.GridView;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;

import app.api.mapper.ActivityStack;
import app.api.mapper.ApiMapper;
import app.api.mapper.PagedGridController;
import app.model.Account;
import app.model.ServerResult;
import app.network.RequestHelper;
import app.network.RequestListener;
import app.notification.BadgeCounter;
import app.support.SessionManager;
import app.support.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads and shows the notification list.
 */
public class NotificationPanel extends PagedGridController implements RequestListener {

    /**
     * The flag passed with task 22 is true for every page after the first.
     */
    @Override
    public void onPageRequested(int pageIndex) {
        this.pageIndex = pageIndex;
        SessionManager.getInstance().activity.appManager.requestHelper.executeTask(this, 22, (this.pageIndex > 0));
    }

    public void buildView(RequestHelper requestHelper) {
        MainActivity mainActivity;
        mainActivity = requestHelper.getMainActivity();

        ActivityStack activityStack = ActivityStack.instance;

        // Loads into the shared message grid layout of the current activity.
        GridView listView = (GridView) activityStack.getCurrentActivity().getViewFromLayout(
                R.layout.msg_grid_view, R.id.msg_grid_view);
        adapter = new MessageGridAdapter(mainActivity, null);
        listView.setOnItemClickListener(new MessageItemClickListener(this, mainActivity));

        mainActivity.showDynamicContent(listView, R.string.left_menu_notifications);
        // Lowers the notification badge by a fixed 50 on opening, whatever the real count.
        BadgeCounter.instance.decrementCount("TYPE_NOTIFICATION", Long.parseLong(String.valueOf(50)));
        attachToGrid(listView);
        // Requests page 0 from the server, then loads the cached "notificationlist" page.
        onPageRequested(0);
        loadPage("notificationlist", 0);
    }

    @Override
    public String onPreExecute(MainActivity mainActivity, int taskid, Object... params) {
        if (taskid == 22) {
            StringBuilder sb = new StringBuilder();
            sb.append(StringUtils.getString(R.string.server_msg_loadnotifications));
            sb.append("?").append(buildQuery());
            return sb.toString();

        } else if (taskid == 23) {
            StringBuilder sb = new StringBuilder();
            sb.append(StringUtils.getString(R.string.server_msg_removenotifications, new Object[0])).append("?notificationIds=");
            sb.append(params[0]);
            sb.append("&").append(buildQuery());
            return sb.toString();
        }
        return null;
    }

    @Override
    public void onPostExecute(MainActivity mainActivity, int taskId, ServerResult result) throws JSONException {
        if ((taskId == 22 || taskId == 23)) {

            if (result.success) {
                // Only later pages of task 22 are appended; the first page and any task 23
                // response replace the list.
                boolean append = (taskId == 22 && pageIndex > 0);

                JSONObject respObject = result.response;

                Account[] items = ApiMapper.parseMessages(respObject);
                adapter.addItems(items, append);
                adapter.notifyDataSetChanged();
                if (taskId == 22) {
                    // Task 23 responses are not cached.
                    cacheData(items, "notificationlist", 0);
                }
            }
        }
    }
}
