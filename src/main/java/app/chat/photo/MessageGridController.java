/*
 * Drives a paged grid of message threads or relationship lists, choosing the server request by
 * mode. On each page request it runs a task through the activity's request helper. onPreExecute
 * turns the request code into a request string that ends with the paging query from buildQuery.
 * onPostExecute parses the reply, feeds it to the adapter and caches it. The controller is the
 * listener for its own tasks, so the pageIndex stored when a page is requested is read again when
 * the results arrive, to decide whether they are a further page. Codes 20, 36 and 33 are handled
 * here, but onPageRequested never issues them.
 */
package app.chat.photo;

import android.widget.GridView;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;

import app.api.mapper.ApiMapper;
import app.api.mapper.AppState;
import app.api.mapper.PagedGridController;
import app.model.Account;
import app.model.TimedRef;
import app.model.ServerResult;
import app.network.RequestListener;
import app.support.SessionManager;
import app.support.StringUtils;
import app.util.Util;

import org.json.JSONException;

public class MessageGridController extends PagedGridController implements RequestListener
{
	public GridView gridView3;

	// mode
	// 0, 1 : inbox (sent as onlineStatus)
	// 2 : last contact chats
	// 3 : interest list
	// 4 : block list
	public int mode;

	/**
	 * The responseType becomes the mode passed to the ConversationGridAdapter, and item taps go to
	 * a GridItemClickListener bound to this controller.
	 */
	public MessageGridController(GridView grid, int responseType)
	{
		mode = responseType;

		this.gridView3 = grid;
		MainActivity mainActivity = SessionManager.getInstance().activity;
		adapter = new ConversationGridAdapter(mainActivity, null, mode);
		gridView3.setOnItemClickListener(new GridItemClickListener(this, mainActivity));

		attachToGrid(gridView3);
	}

	@Override
	public void onPageRequested(int pageIndex)
	{
		// Nothing is requested until the cache exists; modes 0 to 2 send its userId as the request
		// parameter.
		if (AppState.instance.cache != null) {

			this.pageIndex = pageIndex;
			// The third argument is true only for pages after the first, and a mode outside 0 to 4
			// requests nothing.
			if (mode == 0 || mode == 1)
				SessionManager.getInstance().activity.appManager.requestHelper.executeTask(this, 2, this.pageIndex > 0, String.valueOf(AppState.instance.cache.userId));
			else if (mode == 2)
				SessionManager.getInstance().activity.appManager.requestHelper.executeTask(this, 57, this.pageIndex > 0, String.valueOf(AppState.instance.cache.userId));
			else if (mode == 3)
				SessionManager.getInstance().activity.appManager.requestHelper.executeTask(this, 35, this.pageIndex > 0);
			else if (mode == 4)
				SessionManager.getInstance().activity.appManager.requestHelper.executeTask(this, 32, this.pageIndex > 0);
		}
	}

	@Override
	public String onPreExecute(MainActivity activity, int requestCode, Object... params)
	{
		if (requestCode == 2)
		{
			StringBuilder builder = new StringBuilder();
			Util.appendFormattedAndString(R.string.server_msg_loadinbox, new Object[0], builder, "?profileId=");
			// After the prefix comes the profile id, then "&onlineStatus=" with the mode (mode 1
			// gives onlineStatus=1), then "&" and buildQuery().
			builder.append(params[0])
				.append("&onlineStatus=")
				.append(mode)
				.append("&")
				.append(buildQuery());
			return builder.toString();
		}
			else
			if (requestCode == 57)
			{
				StringBuilder builder = new StringBuilder();
				Util.appendFormattedAndString(R.string.server_msg_loadlastcontactchats, new Object[0], builder, "?profileId=");
				builder.append(params[0])
						.append("&")
						.append(buildQuery());
				return builder.toString();
			}
			else
		if (requestCode == 20)
		{
			StringBuilder builder = new StringBuilder();
			// The removal request also sends the current mode as onlineStatus, like the inbox load
			// above.
			Util.appendFormattedAndString(R.string.server_msg_removeinbox, new Object[0], builder, "?peopleIds=");
			builder.append(params[0])
				.append("&onlineStatus=")
				.append(mode)
				.append("&")
				.append(buildQuery());
			return builder.toString();
		}
		else if (requestCode == 35)
		{
			return StringUtils.getString(R.string.server_profile_load_interest_list) + "?" + buildQuery();
		}
		else if (requestCode == 36)
		{
			StringBuilder builder = new StringBuilder();
			Util.appendFormattedAndString(R.string.server_profile_remove_interest, new Object[0], builder, "?friendIds=");
			builder.append(params[0])
				.append("&")
				.append(buildQuery());
			return builder.toString();
		}
		else if (requestCode == 32)
		{
			return StringUtils.getString(R.string.server_profile_load_block_list) + "?" + buildQuery();
		}
		else if (requestCode == 33)
		{
			StringBuilder builder = new StringBuilder();
			Util.appendFormattedAndString(R.string.server_profile_remove_block, new Object[0], builder, "?friendIds=");
			builder.append(params[0])
				.append("&")
				.append(buildQuery());
			return builder.toString();
		}
		return null;
	}

	@Override
	public void onPostExecute(MainActivity activity, int requestCode, ServerResult result) throws JSONException
	{
		TimedRef[] relationships = null;
		// A failed reply for these codes falls through without touching the adapter.
		if ((requestCode == 2 || requestCode == 20 || requestCode == 57) && result.success) // message list
		{
			Account[] items = ApiMapper.parseMessages(result.response);

			StringUtils.normalizeAccounts(items, false);

			// The next flag is true only for a load after the first page, so a reply to removal
			// code 20 always passes false.
			adapter.addItems(items, (requestCode == 2 || requestCode == 57) && pageIndex > 0);
			adapter.notifyDataSetChanged();

			// Only inbox loads that return at least one message push unread counts to ChatPanel; a
			// null balance is passed on as null.
			if (requestCode == 2 && items != null && items.length > 0) {
				// This walks adapter.items, the whole merged list rather than just this page, and
				// skips entries that are not Accounts.
				for (Object item1 : adapter.items) {
					if (item1 instanceof Account) {
						Account item = (Account) item1;
						Integer count = item.getBalance() != null ? item.getBalance().intValue() : null;
						ChatPanel.getInstance().updateUnReadCount(item.userId, count);
					}
				}
			}

			// Message lists are cached under "msglist" with the mode; the interest and block modes
			// are not cached here.
			if (mode == 0 || mode == 1 || mode == 2)
				cacheData(items, "msglist", mode);
		}
		else if (requestCode == 35 || requestCode == 36)
		{
			if (result.success) // interest list
			{
				relationships = ApiMapper.parseRelationships(result.response);
				// The next flag is true only for a paged interest-list load after the first page;
				// removal code 36 passes false.
				adapter.addItems(relationships, requestCode == 35 && pageIndex > 0);
				adapter.notifyDataSetChanged();
			}
		}
		else if (requestCode == 32 || requestCode == 33)
		{
			if (result.success) // block list
			{
				relationships = ApiMapper.parseRelationships(result.response);
				// The next flag is true only for a paged block-list load after the first page;
				// removal code 33 passes false.
				adapter.addItems(relationships, requestCode == 32 && pageIndex > 0);
				adapter.notifyDataSetChanged();
			}
		}

		// Only list loads are cached. When the load failed, relationships is still null, and that
		// is the value handed to cacheData.
		if (requestCode == 32 || requestCode == 35)
			cacheData(relationships, "friendlist", mode);
	}
}
