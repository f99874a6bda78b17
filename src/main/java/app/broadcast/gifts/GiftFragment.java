/*
 * Shows the paged grid of received gifts and sends the matching server requests. Opening the panel
 * creates an empty adapter and grid, lowers the gift badge count, flags earnings for reload,
 * attaches the grid and requests page 0. Request codes 45, 46 and 47 each get their query from
 * onPreExecute, using the gift-load, gift-update and gift-remove server strings. Each successful
 * response is parsed into accounts and added to the adapter, but only code 45 results are cached.
 */
package app.broadcast.gifts;

import android.widget.GridView;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;

import app.api.mapper.ActivityStack;
import app.api.mapper.ApiMapper;
import app.api.mapper.PagedGridController;
import app.model.Account;
import app.model.ServerResult;
import app.network.RequestListener;
import app.notification.BadgeCounter;
import app.support.SessionManager;
import app.support.StringUtils;
import app.util.Util;

import org.json.JSONException;

public class GiftFragment extends PagedGridController implements RequestListener {

    public GiftFragment() {}

	@Override
	public void onPageRequested(int pageIndex) {
		// The index is stored before the request so that onPostExecute can tell the first page
		// from later ones.
		this.pageIndex = pageIndex;
		// The third argument is true only for pages after the first.
		MainActivity.appManager.requestHelper.executeTask(this, 45, this.pageIndex > 0);
	}

    public void openGiftPanel() {

        // show an empty page using a data adapter
        MainActivity context = SessionManager.getInstance().activity;
        // The adapter starts with no items; rows arrive later through onPostExecute.
        adapter = new GiftGridAdapter(this, context, null);
        GridView grid = (GridView)ActivityStack.instance.getCurrentActivity().getViewFromLayout(R.layout.gift_grid_view,R.id.gift_grid_view);
        grid.setOnItemClickListener(new GiftItemClickListener(this,context));
        context.showDynamicContent(grid,R.string.left_menu_gifts);

		BadgeCounter.instance.decrementCount("TYPE_GIFT", Long.parseLong(String.valueOf(50)));
		// The gifts received earned diamonds: the account view loads the earnings again.
		app.api.mapper.AppState.instance.reloadEarnings = true;

		attachToGrid(grid);

		onPageRequested(0);

		// Uses the same "giftlist" key and page 0 under which onPostExecute caches code 45
		// results.
		loadPage("giftlist",0); // always on first page
    }

	public void respondToGift(Account gift,String action) {
		// The gift's accountId and the action string become params[0] and params[1] in the code 46
		// branch of onPreExecute.
		MainActivity.appManager.requestHelper.executeTask(this,46,true,String.valueOf(gift.accountId),action);
	}

	@Override
	public void onPostExecute(MainActivity host, int requestCode, ServerResult result) throws JSONException {
		if ((requestCode == 45 || requestCode == 47 || requestCode == 46))
		{
			if (result.success)
			{
				boolean showAds = false;

				// Only code 45 pages after the first are added with ads; responses to 46 and 47
				// never are.
				if((pageIndex > 0 && requestCode != 47 && requestCode != 46)) {
					showAds = true;
				}

				Account[] entries = ApiMapper.parseMessages(result.response);

				StringUtils.normalizeAccounts(entries,false); // make sure to process response info before displaying it

				// Parsed entries go to the adapter for all three codes, not only for page loads.
				adapter.addItems(entries, showAds);
				adapter.notifyDataSetChanged();

				// and update the cache
				if(requestCode == 45) {
					// Entries are always cached as page 0 of "giftlist", whatever page was
					// actually loaded.
					cacheData(entries,"giftlist",0);
				}
			}
		}
	}

	@Override
	public String onPreExecute(MainActivity host, int requestCode, Object... params) {

		 // Every query ends with buildQuery()'s output, appended after the server string and any
		 // gift parameters.
		 if (requestCode == 45) {
			 StringBuilder builder = new StringBuilder();
			 Util.appendFormattedAndString(R.string.server_gift_load, new Object[0], builder, "?");
			 return builder.append(buildQuery())
					 .toString();
		 } else if (requestCode == 47)
		 {
			 StringBuilder builder = new StringBuilder();
			 // params[0] is placed straight after the text written for the remove request; no call
			 // in this class issues code 47.
			 Util.appendFormattedAndString(R.string.server_gift_remove, new Object[0], builder, "?giftIds=");
			 return builder.append(params[0])
					 .append("&")
					 .append(buildQuery()).toString();
		 }
		 else if (requestCode == 46)
		 {
			 StringBuilder builder = new StringBuilder();
			 Util.appendFormattedAndString(R.string.server_gift_update, new Object[0], builder, "?giftId=");
			 // Example for code 46 with gift 12 and action "AC": the query ends in 12&action=AC&
			 // followed by buildQuery()'s output.
			 return builder.append(params[0])
					 .append("&action=")
					 .append(params[1])
					 .append("&")
					 .append(buildQuery()).toString();
		 }

		 // Any other request code produces null.
		 return null;
	 }
}
