/*
 * Loads and removes comments for one item, identified by profileId, typeId and type, as a paged
 * grid controller. onPageRequested records the page and queues request 67. onPreExecute builds the
 * list URL for 67 or the removal URL for 70. onPostExecute parses either reply into records,
 * rewrites their text and feeds them to the adapter.
 */
package app.account.ui;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;

import app.api.mapper.ApiMapper;
import app.api.mapper.PagedGridController;
import app.model.ServerResult;
import app.model.TimedRecord;
import app.network.RequestListener;
import app.support.AppUtils;
import app.support.SessionManager;
import app.support.StringUtils;
import app.util.Util;

import java.util.regex.Pattern;

import org.json.JSONException;

public class CommentListTask extends PagedGridController implements RequestListener {

    public Long profileId;
    public Long typeId;
    public String type;

    @Override
    public void onPageRequested(int pageIndex) {
        // pageIndex is stored before the request runs because onPostExecute reads it to choose
        // between appending and replacing.
        this.pageIndex = pageIndex;
        MainActivity mainActivity = SessionManager.getInstance().activity;
        mainActivity.appManager.requestHelper.executeTask(this, 67, true);
    }

    @Override
    public void onPostExecute(MainActivity activity, int requestId, ServerResult serverResult) throws JSONException {
        if ((requestId != 67
                && requestId != 70)
                || !serverResult.success) return;

        // Only later pages of a list request append; page 0 and every removal reply are passed
        // with append mode off.
        boolean appendMode = requestId == 67 && pageIndex > 0;
        TimedRecord[] notifications = ApiMapper.parseNotifications(serverResult.response);
        Pattern imgPtn = StringUtils.jpegPattern;
        String[] quotMarks = new String[]{"'", "\""};

        if (notifications != null) {
            for (TimedRecord item : notifications) {
                if (item == null || item.text == null) continue;
                String serverUrl = AppUtils.getServerBaseUrl();
                // Text is capped at 1000 characters before the links are rewritten, so the added
                // server prefixes can push it past that length.
                item.text = StringUtils.truncate(item.text, 1000);
                // Prefix relative image links with the server URL
                for (int q = 0; q < quotMarks.length; q++) {
                    String quotMark = quotMarks[q];
                    // Relative links right after a quote get the server base prefixed, for both
                    // quote kinds and for both "/img/" and "/image" paths. Example: with base S,
                    // src='/img/a.jpg' becomes src='S/img/a.jpg'.
                    item.text = item.text.replaceAll(Util.concatTwo(quotMark, "/img/"), quotMark + serverUrl + "/img/");
                    item.text = item.text.replaceAll(Util.concatTwo(quotMark, "/image"), quotMark + serverUrl + "/image");
                }
            }
        }
        adapter.addItems(notifications, appendMode);
        adapter.notifyDataSetChanged();
    }

    @Override
    public String onPreExecute(MainActivity activity, int requestId, Object... params) {
        StringBuilder url;
        switch (requestId) {
            case 67:
                url = new StringBuilder();
                Util.appendFormattedAndString(R.string.server_comment_getlist, new Object[0], url, "?profileId=");
                url.append(profileId)
                        .append("&typeId=").append(typeId)
                        .append("&type=").append(type);
                break;
            case 70:
                url = new StringBuilder();
                // For removal the caller passes the comment id as the first extra parameter.
                Util.appendFormattedAndString(R.string.server_comment_remove, new Object[0], url, "?profileId=");
                url.append(profileId)
                        .append("&typeId=").append(typeId)
                        .append("&type=").append(type)
                        .append("&commentId=").append(params[0]);
                break;
            default:
                return null;
        }
        // Both URLs end with the paging query from buildQuery.
        return url.append("&").append(buildQuery()).toString();
    }
}
