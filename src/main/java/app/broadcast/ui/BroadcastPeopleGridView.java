/*
 * Builds a grid of people who sent join or private requests to a broadcast, and lets the
 * broadcaster reject them one at a time or all at once. createView stores the presenter and list
 * type, copies up to 100 requesters into people and binds them to an adapter. rejectPerson sends
 * the event for the list type through the presenter, then calls removePerson, which rebuilds
 * people without that user and hands the new array back to the adapter. All of this is shared
 * state on one static instance, so each createView call overwrites what earlier calls set.
 */
package app.broadcast.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;

import java.util.Arrays;
import java.util.List;

import app.api.mapper.ActivityStack;
import app.api.mapper.AdAwareBaseAdapter;
import app.base.ui.BaseActivity;
import app.image.LayoutUtils;
import app.model.ChatItem;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;

public class BroadcastPeopleGridView
{
	public static BroadcastPeopleGridView instance = new BroadcastPeopleGridView();
	public                  ChatItem[]     people   = null;
	public                  BroadcastScreen     presenter;
	public                  String         listType;
	public                  AdAwareBaseAdapter adapter;

	/**
	 * Returns null when dates is null or empty, so callers get no view in that case; otherwise it
	 * returns the inflated layout. The activity must be a LiveVideoBroadcastActivity, because it
	 * is cast to one when the adapter is built.
	 */
	public View createView(final BaseActivity activity, List<ChatItem> dates, BroadcastScreen presenter, String listType)
	{
		this.presenter = presenter;
		this.listType = listType;
		View layout = null;

		if ((dates != null) && (dates.size() > 0))
		{
			layout = activity.getLayoutInflater().inflate(R.layout.broadcast_people_grid_view, null);
			final GridView     gridView        = layout.findViewById(R.id.broadcast_people_grid_view);
			TextView           titleView       = layout.findViewById(R.id.broadcast_people_grid_title);
			ImageView          rejectAllView   = layout.findViewById(R.id.broadcast_people_grid_rejectAll);

			// Only "J" and "P" set a title; any other list type leaves the layout's own title
			// text.
			if ("J".equals(listType))
			{
				titleView.setText(StringUtils.getString(R.string.broadcast_join_list_title));
			}
			else
			if ("P".equals(listType))
			{
				titleView.setText(StringUtils.getString(R.string.broadcast_private_list_title));
			}

			int idx = 0;
			int size = dates.size();

			// Caps the grid at 100 people; with 150 requests size becomes 100 and entries from
			// index 100 on are left out.
			if (size > 100)
			{
				size = 100;
			}

			this.people = new ChatItem[size];

			// Copy the first entries in reverse order
			while (--size >= 0)
			{
				// The pre-decrement walks size from n-1 down to 0 while idx climbs from 0, so with
				// 3 entries people becomes dates[2], dates[1], dates[0].
				this.people[idx] = dates.get(size);
				idx++;
			}

			this.adapter = new BroadcastPeopleAdapter(SessionManager.getInstance().activity, (LiveVideoBroadcastActivity) activity, this, this.people);
			gridView.setAdapter(adapter);

			// Limit grid height to half the screen height
			final View container = layout;
			// Posted so it runs after the grid has been laid out and getHeight reports its real
			// size.
			gridView.post(new Runnable() {
				@Override
				public void run()
				{
					try
					{
						Point screenSize = LayoutUtils.getScreenSize(container.getContext());
						int screenLimit = screenSize.y / 2;

						if (gridView.getHeight() > screenLimit)
						{
							gridView.getLayoutParams().height = screenLimit;
							// The container is made 30 dp taller than the grid so the title row
							// still fits; on a screen 1920 px tall the grid is capped at 960 px.
							container.getLayoutParams().height = screenLimit + LayoutUtils.dpToPx(container.getContext(), 30);
							gridView.requestLayout();
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});

			// rejectAll button
			rejectAllView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try
					{
						// The dialog is built on whatever activity ActivityStack reports as
						// current, not on the activity passed to createView.
						final Activity activity = ActivityStack.instance.getCurrentActivity();
						AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RoundedDialog);
						builder.setPositiveButton(StringUtils.getString(R.string.general_yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try
								{
									if ((BroadcastPeopleGridView.this.people != null) && (BroadcastPeopleGridView.this.people.length > 0))
									{
										// The for-each reads the array reference once, so it keeps
										// walking the original array even though each rejectPerson
										// call replaces people with a shorter copy.
										for (ChatItem person : BroadcastPeopleGridView.this.people)
										{
											rejectPerson(person);
										}
									}

									dialog.dismiss();
								}
								catch (Exception ex)
								{
									CrashReporter.instance.report(ex, true);
								}
							}
						});
						builder.setNegativeButton(StringUtils.getString(R.string.general_no), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

						String title = StringUtils.getString(R.string.general_confirmation);
						String message = StringUtils.getString(R.string.broadcast_general_reject_all_ask);
						Dialog dialog = builder.setTitle(title).setMessage(message).create();
						
						// The dialog is shown only while the current activity is not finishing.
						if ( ! activity.isFinishing() )
						{
							dialog.show();
						}
					}
					catch (Throwable t)
					{
						CrashReporter.instance.report(t, true);
					}
				}
			});
		}

		return layout;
	}

	public void rejectPerson(ChatItem person)
	{
		// The list type decides which request collection and counter are updated; for any other
		// type only the grid entry is removed.
		if ("J".equals(this.listType))
		{
			// Disallow cam request
			presenter.apiClient.dispatchEvent(person.userId, "", 407);
			presenter.removeRequestsFrom(presenter.camRequests, person.userId, true);
			presenter.updateCamRequestCount();
		}
		else
		if ("P".equals(this.listType))
		{
			// Disallow private request
			presenter.apiClient.dispatchEvent(person.userId, "", 416);
			presenter.removeRequestsFrom(presenter.privateRequests, person.userId, true);
			presenter.updatePrivateRequestCount();
		}

		this.removePerson(person);
	}

	public final void removePerson(ChatItem person)
	{
		try
		{
			if ((this.people != null) && (this.people.length > 0))
			{
				// Refresh adapter
				ChatItem[] peopleBuffer = new ChatItem[this.people.length];
				int idx = 0;

				// Drops every entry whose userId equals the person's, so repeated entries of the
				// same user all go; a null p.userId throws, and the exception is reported.
				for (ChatItem p : this.people)
				{
					if ( ! p.userId.equals(person.userId) )
					{
						// Keeps writes inside the buffer, which is as long as the current
						// list.
						if (idx < peopleBuffer.length)
						{
							peopleBuffer[idx] = p;
						}

						idx++;
					}
				}

				// Trims the buffer to the kept count; removing B from [A, B, C] leaves idx at 2
				// and people as [A, C].
				this.people = Arrays.copyOf(peopleBuffer, idx);
				this.adapter.addItems(this.people, false);
				this.adapter.notifyDataSetChanged();

				// Once the last person is removed, the presenter hides the info layout.
				if ((this.people == null) || (this.people.length == 0))
				{
					// Force close chat list
					presenter.hideInfoLayout(true);
				}
			}
		}
		catch (Exception ex)
		{
			CrashReporter.instance.report(ex, true);
		}
	}
}
