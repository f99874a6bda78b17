/*
 * Builds the rows of a comment list, with ad rows mixed in by the base adapter. Each message row
 * shows the author's status icon, name, relative date, linked text and circular avatar. Admins,
 * the author and the list owner also get a remove link. Tapping remove sends request 70 through
 * the owning CommentListTask with the record id, so the owner receives the result. Rows are
 * recycled through a MessageViewHolder kept in the view's tag.
 */
package app.account.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;

import app.image.ImageLoader;
import app.api.mapper.AdAwareBaseAdapter;
import app.api.mapper.AppState;
import app.model.TimedRecord;
import app.model.User;
import app.support.DateUtils;
import app.support.SessionManager;
import app.support.StringUtils;
import app.support.CrashReporter;

/**
 * Adapter for message list
 * 
 */
public class MessageListAdapter extends AdAwareBaseAdapter {

	public MessageListAdapter(MainActivity activity, CommentListTask owner, Object[] objects) {
		super(activity, null);
		this.owner = owner;

	}

	public CommentListTask owner;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;

		try {
			v = bindView(convertView, position);
		}
		catch (Throwable t) {
			CrashReporter.report(t, true);
		}

		return v;
	}

	public final View bindView(View convertView, final int position) {
		View v = convertView;
		try {
			MessageViewHolder holder;
			// Only a freshly inflated row looks up its child views; a recycled row reuses the
			// holder stored in its tag.
			if (v == null) {
				v = inflater.inflate(R.layout.msg_grid_item, null);

				holder = new MessageViewHolder();
				holder.content = (TextView) v.findViewById(R.id.textViewMsgContent);
				holder.name = (TextView) v.findViewById(R.id.textViewMsgName);
				TextView tvMsgCnt = (TextView) v.findViewById(R.id.textViewMsgCount);
				holder.statusIcon = (ImageView) v.findViewById(R.id.imageViewMsgPerStatus);
				holder.date = (TextView) v.findViewById(R.id.textViewMsgDate);
				holder.avatar = (ImageView) v.findViewById(R.id.imageViewMsgPerson);
				holder.actionLink = (TextView) v.findViewById(R.id.msgActionLink);
				holder.actionContainer = (LinearLayout) v.findViewById(R.id.msgActionLinkContainer);
				v.setTag(holder);
			}
			else {
				holder = (MessageViewHolder) v.getTag();
			}

			// Hidden before anything else so a recycled row never keeps the remove link of the row
			// it showed before; it is shown again only when the permission check passes.
			holder.actionContainer.setVisibility(View.GONE);

			// When the base adapter binds this position as an ad row, the rest of the message
			// binding is skipped.
			if (bindAdRow(R.string.comment_title, R.id.msg_grid_item, v, position)) {
				return v;
			}

			TimedRecord message = (TimedRecord) getItem(position);
			holder.message = message;

			holder.content.setMaxLines(30);

			// Display profile record
			User profile = message.profile;

			if (profile != null) {
				// Update status
				if (profile.maxAge.equals(1)) {
					// A maxAge of 1 gets the online icon; any other value gets the offline icon.
					holder.statusIcon.setImageResource(R.drawable.icon_online);
				}
				else {
					holder.statusIcon.setImageResource(R.drawable.icon_offline);
				}

				holder.name.setText(StringUtils.formatName(message.profile.token, message.profile.age, message.profile.isSelf()));
				holder.date.setText(DateUtils.formatRelative(message.createdAt));

				String messageText = message.text;
				StringUtils.setTextWithLinks(holder.content, messageText, true);


				// Display remove link if any
				if (AppState.instance.cache.isAdmin() || AppState.instance.cache.userId.equals(message.profile.userId)
						|| AppState.instance.cache.userId.equals(owner.profileId)) {

					holder.actionContainer.setVisibility(View.VISIBLE);
					holder.actionLink.setText(StringUtils.getString(R.string.general_remove));

					holder.actionLink.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								CommentListTask task = MessageListAdapter.this.owner;
								// The record id is read from the holder at click time, so a
								// recycled row removes the message it currently shows.
								Long recordId = holder.message.recordId;
								SessionManager.getInstance().activity.appManager.requestHelper.executeTask(task, 70, true, String.valueOf(recordId));
							}
							catch (Throwable t) {
								CrashReporter.report(t, true);
							}
						}
					});
				}

				// Display small profile photo
				ImageLoader loader = activity.appManager.requestHelper.gifLoader;

				String[] style = new String[] { "circle" };

				loader.loadPersonImage(message.profile, "smallImage=true&circle=true", holder.avatar, style);
			}
		}
		catch (Exception e) {
			CrashReporter.report(e, true);
		}

		return v;
	}

	/**
	 * Container for list view item
	 */
	public static class MessageViewHolder {

		public TimedRecord message;
		public TextView name;
		public TextView content;
		public TextView date;
		public ImageView statusIcon;
		public ImageView avatar;
		public TextView actionLink;
		public LinearLayout actionContainer;
	}

	@Override
	public void addItems(Object[] items, boolean atStart) {
		// Normalize array and then add
		Object[] newItems = insertAdPlaceholder(items, atStart);
		// Ad placeholders are inserted into the new items first, then the result is merged at the
		// start or the end.
		mergeItems(newItems, atStart, true);
	}

}
