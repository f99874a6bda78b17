/*
 * Loads the voters for one target into a paged grid: onPageRequested sends request 68,
 * onPreExecute builds its URL from the four filter fields, and onPostExecute parses the reply into
 * Subscription items and merges them into the adapter.
 */
package app.account.ui;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.mapper.ApiMapper;
import app.api.mapper.PagedGridController;
import app.model.ServerResult;
import app.model.Subscription;
import app.network.RequestListener;
import app.support.SessionManager;
import app.support.StringUtils;

public class VotersFragment extends PagedGridController implements RequestListener {
    /**
     * type, value, profileId and typeId must be set before the first page is requested, as each is
     * appended to the query unchanged.
     */
    public String type;
    public String value;
    public Long profileId;
    public Long typeId;

    @Override
    public void onPageRequested(int pageIndex) {
        this.pageIndex = pageIndex;
        // Unlike the visitors list, the last argument is true for every page, including the first.
        SessionManager.getInstance().activity.appManager.requestHelper.executeTask(this, 68, true);
    }

    @Override
    public String onPreExecute(MainActivity activity, int requestCode, Object... args) {
        if (requestCode == 68) {
            StringBuilder builder = new StringBuilder();
            app.util.Util.appendFormattedAndString(R.string.server_vote_getlist, new Object[0], builder, "?profileId=");
            // With profileId 7 and typeId 3 the query runs "?profileId=7&typeId=3&type=", then
            // type, "&value=", value, "&" and buildQuery().
            return builder.append(profileId).append("&typeId=").append(typeId).append("&type=").append(type)
                    .append("&value=").append(value).append("&").append(buildQuery()).toString();
        }

        return null;
    }

    @Override
    public void onPostExecute(MainActivity activity, int requestCode, ServerResult response) throws JSONException {
        if (requestCode == 68 && response.success) {
            // Page 0 replaces the adapter's items; later pages append.
            final boolean isAdd = (requestCode == 68 ? pageIndex > 0 : false);
            final JSONObject result = response.response;

            // Parse the received data
            Object data = null;
            if (!result.isNull("data"))
                data = result.get("data");
            Subscription[] voters = null;

            // Parse the relation request items from the response data
            if (data instanceof JSONArray) {
                // An empty array or absent data leaves voters null; a single object becomes a
                // one-item array, with a null entry when StringUtils.isNullValue flags it.
                if (data != null && ((JSONArray)data).length() > 0) {
                    voters = new Subscription[((JSONArray)data).length()];
                    for (int i = 0; i < ((JSONArray)data).length(); i++)
                        voters[i] = ApiMapper.parseRelationRequest(((JSONArray)data).getJSONObject(i));
                }
            } else if (data != null) {
                voters = new Subscription[] {(!StringUtils.isNullValue(data) ? ApiMapper.parseRelationRequest((JSONObject)data) : null)};
            }

            // Add data to an adapter
            adapter.addItems(voters, isAdd);
            adapter.notifyDataSetChanged();
        }
    }
}
