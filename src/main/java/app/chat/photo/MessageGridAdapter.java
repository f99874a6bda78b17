/*
 * Binds the rows of a paged grid of Account messages. Each row's child views are kept in a
 * ViewHolder stored in the row's tag, so recycled rows are not looked up again, and
 * AdAwareBaseAdapter decides which positions are ad rows. Message text that contains an HTML
 * anchor is cut at that anchor. When the anchor carries the viewSettings class, a reset action is
 * shown, and clicking it runs request 61 through the activity's request helper. This adapter is
 * also that request's listener, so it supplies the request string and empties the cached user
 * settings list when the reply succeeds.
 */
package app.chat.photo;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;

import app.api.mapper.AdAwareBaseAdapter;
import app.api.mapper.AppState;
import app.model.Account;
import app.model.ServerResult;
import app.model.TextEntry;
import app.network.RequestListener;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.StringUtils;

import java.util.List;

public class MessageGridAdapter extends AdAwareBaseAdapter implements RequestListener
{
	/**
	 * Holds the looked-up child views of one inflated row so that binding a recycled row skips
	 * every findViewById call.
	 */
	public static class ViewHolder
	{
		public ImageView personImage;
		public TextView contentView;
		public TextView nameView;

		public TextView actionLink;
		public LinearLayout actionContainer;
		public ImageView statusView;
		public TextView dateView;
	}

	public MessageGridAdapter(MainActivity activity, Object[] items)
	{
		super(activity, null);
	}

	@Override
	public void addItems(Object[] items, boolean next)
	{
		// Ad placeholders are inserted with the same next flag that is then passed on to
		// mergeItems.
		mergeItems(insertAdPlaceholder(items, next), next, true);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		try
		{
			ViewHolder holder;
			if (view == null)
			{
				view = inflater.inflate(R.layout.msg_grid_item, null);

				holder = new ViewHolder();
				holder.contentView = view.findViewById(R.id.textViewMsgContent);
				holder.nameView = view.findViewById(R.id.textViewMsgName);
				TextView countView = view.findViewById(R.id.textViewMsgCount);
				holder.statusView = view.findViewById(R.id.imageViewMsgPerStatus);
				holder.dateView = view.findViewById(R.id.textViewMsgDate);
				holder.personImage = view.findViewById(R.id.imageViewMsgPerson);

				holder.actionLink = view.findViewById(R.id.msgActionLink);
				holder.actionContainer = view.findViewById(R.id.msgActionLinkContainer);
				holder.contentView.setMaxLines(6);

				view.setTag(holder);
			}
			else
				holder = (ViewHolder) view.getTag();

			// This runs on every bind because a recycled row may still show the action from an
			// earlier message; only a viewSettings link makes it visible again below.
			holder.actionContainer.setVisibility(View.GONE);

			// Ad rows are bound and returned here, before the cast to Account that real message
			// rows need.
			if (bindAdRow(R.string.left_menu_notifications, R.id.msg_grid_item, view, position)) return view;

			Account item = (Account) getItem(position);

			// online status
			if (item.user.maxAge.equals(1)) {
				// A maxAge equal to 1 selects the online icon, and every other value selects the
				// offline one.
				holder.statusView.setImageResource(R.drawable.icon_online);
			} else {
				holder.statusView.setImageResource(R.drawable.icon_offline);
			}

			holder.nameView.setText(StringUtils.formatName(item.user.token, item.user.age, item.user.isSelf()));

			// some messages contain a link like: <a href='viewSettings' class='viewSettings'>Reset All</a>
			String str = item.displayName;

			holder.dateView.setText(DateUtils.formatRelative(item.createdAt));
			if (str != null && str.indexOf("<a") != -1) {
				if (str.indexOf("class='viewSettings'") != -1) {
					holder.actionContainer.setVisibility(View.VISIBLE);
					holder.actionLink.setText(StringUtils.getString(R.string.user_setting_reset_all));
					holder.actionLink.setOnClickListener(resetClickListener);
				}
				// Everything from the first "<a" onward is dropped, so "Settings changed <a
				// href='viewSettings' class='viewSettings'>Reset All</a>" shows as "Settings
				// changed ".
				str = str.substring(0, str.indexOf("<a"));
			}

			StringUtils.setText(holder.contentView, str, false);
			view.setBackgroundColor(Color.TRANSPARENT);

			activity.appManager.requestHelper.gifLoader.loadPersonImage(item.user, "smallImage=true&circle=true",
					holder.personImage, "circle");

			cacheView(item, view);

		}
		catch (Throwable t)
		{
			// The failure is reported and the view is returned as it stands, so one bad row does
			// not stop the rest of the grid from drawing.
			CrashReporter.instance.report(t, true);
		}
		return view;
	}

	/**
	 * One listener instance is shared by every row that shows the reset action.
	 */
	public View.OnClickListener resetClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try
			{
				activity.appManager.requestHelper.executeTask(MessageGridAdapter.this, 61, true);
			}
			catch (Throwable t)
			{
				CrashReporter.instance.report(t, true);
			}
		}
	};

	@Override
	public String onPreExecute(MainActivity activity, int requestCode, Object... params)
	{
		// Request 61 gets the settings-reset resource string, and any other code gets null.
		if (requestCode == 61)
		{
			return StringUtils.getString(R.string.server_settings_reset);
		}
		return null;
	}

	@Override
	public void onPostExecute(MainActivity activity, int requestCode, ServerResult result)
	{
		if (requestCode == 61)
		{
			if (result.success)
			{
				// On success the shared cached list is emptied in place; if it was never loaded,
				// it is left null.
				List<TextEntry> items = AppState.instance.cache.userSettings;
				if (items != null)
				{
					items.clear();
				}
			}
		}
	}
}
