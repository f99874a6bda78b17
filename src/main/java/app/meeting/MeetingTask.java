/*
 * Loads, removes and updates meetings through numbered server requests and puts the parsed results
 * into the inherited grid adapter. A page request sets pageIndex and starts request 42.
 * onPreExecute builds the URL for each request id, and onPostExecute parses the reply for 42, 43
 * and 44 alike. The one difference is that a later page of request 42 appends to the list instead
 * of replacing it.
 */
package app.meeting;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;

import app.api.mapper.ApiMapper;
import app.api.mapper.PagedGridController;
import app.model.Reference;
import app.model.ServerResult;
import app.network.RequestListener;
import app.notification.BadgeCounter;
import app.support.SessionManager;
import app.support.StringUtils;
import app.util.Util;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingTask extends PagedGridController implements RequestListener {
    @Override
    public void onPageRequested(int i) {
        this.pageIndex = i;
        Objects.requireNonNull(SessionManager.getInstance().activity);
        MainActivity.appManager.requestHelper.executeTask(this, 42, true);
    }

    @Override
    public void onPostExecute(MainActivity activity, int i, ServerResult serverResult) throws JSONException {
        Reference[] meetingArr;
        Reference obj;
        // Other ids and failed results leave the adapter untouched.
        if ((i == 42 || i == 44 || i == 43) && serverResult.success) {
            boolean z = false;
            JSONObject jSONObject = serverResult.response;
            if (!jSONObject.isNull("data")) {
                Object obj2 = jSONObject.get("data");
                // Each array element becomes one Reference; an empty array leaves meetingArr null,
                // as does a missing or JSON-null data field.
                if (obj2 instanceof JSONArray) {
                    JSONArray jSONArray = (JSONArray) obj2;
                    meetingArr = null;
                    if (jSONArray != null && jSONArray.length() > 0) {
                        meetingArr = new Reference[jSONArray.length()];
                        for (int i2 = 0; i2 < jSONArray.length(); i2++) {
                            meetingArr[i2] = ApiMapper.parseMeeting(jSONArray.getJSONObject(i2));
                        }
                    }
                } else {
                    // A single object is wrapped in a one-element array; if
                    // StringUtils.isNullValue accepts it the array is {null}, not null.
                    if (!StringUtils.isNullValue(obj2)) {
                        obj = ApiMapper.parseMeeting((JSONObject) obj2);
                    } else {
                        obj = null;
                    }
                    meetingArr = new Reference[]{obj};
                }
            } else {
                meetingArr = null;
            }
            // only a paged load appends to the existing items
            if (this.pageIndex > 0 && i != 44 && i != 43) {
                z = true;
            }
            BadgeCounter badgeCounter = BadgeCounter.instance;
            // Any successful meeting reply clears the meeting badge, whatever the request id.
            badgeCounter.setCount("TYPE_MEETING", 0L);
            this.adapter.mergeItems(meetingArr, z, true);
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public String onPreExecute(MainActivity activity, int i, Object... objArr) {
        StringBuilder sb;
        // Each URL ends with loadType=0, "&" and buildQuery(); e.g. id 43 with arguments 5, 9, 2
        // yields ...?profileId=5&meetingId=9&meetingStatus=2&loadType=0& followed by the inherited
        // query.
        if (i == 42) {
            sb = new StringBuilder();
            Util.appendFormattedAndString(R.string.server_meeting_load, new Object[0], sb, "?loadType=");
            sb.append(0);
        } else if (i == 44) {
            sb = new StringBuilder();
            Util.appendFormattedAndString(R.string.server_meeting_remove, new Object[0], sb, "?meetingData=");
            sb.append(String.valueOf(objArr[0]));
            sb.append("&loadType=");
            sb.append(0);
        } else if (i == 43) {
            sb = new StringBuilder();
            Util.appendFormattedAndString(R.string.server_meeting_update, new Object[0], sb, "?profileId=");
            sb.append(String.valueOf(objArr[0]));
            sb.append("&meetingId=");
            sb.append(String.valueOf(objArr[1]));
            sb.append("&meetingStatus=");
            sb.append(String.valueOf(objArr[2]));
            sb.append("&loadType=");
            sb.append(0);
        } else {
            // Unknown ids produce no URL.
            return null;
        }
        sb.append("&");
        sb.append(buildQuery());
        return sb.toString();
    }
}
