/*
 * Binds people entries of a broadcast grid to cells showing name, location, avatar and
 * accept/reject buttons, and routes button clicks back to the owning grid view. Items that are
 * ChatItem instances are shown as people; any other item, such as the ad placeholder that addItems
 * inserts, gets a blanked cell. Accepting acts through the grid's presenter according to the
 * grid's listType and then removes the person from the grid, while rejecting delegates to the
 * grid's rejectPerson.
 */
package app.broadcast.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.erra.dating.app.R;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.activity.MainActivity;

import java.util.Objects;

import app.api.mapper.AdAwareBaseAdapter;
import app.model.ChatItem;
import app.support.AppUtils;
import app.support.StringUtils;
import app.support.CrashReporter;

public class BroadcastPeopleAdapter extends AdAwareBaseAdapter {
    public BroadcastPeopleGridView listener;
    /**
     * When true, people in a list of type "J" are shown without accept or reject buttons; it stays
     * false unless the constructor finds a viewer tracker.
     */
    public boolean readOnly = false;

    public static class PeopleViewHolder {
        public TextView nameView;
        public TextView locationView;
        public ImageView imageView;
        public Button acceptButton;
        public Button rejectButton;
    }

    public BroadcastPeopleAdapter(MainActivity activity, LiveVideoBroadcastActivity activity5, BroadcastPeopleGridView listener, Object[] items) {
        super(activity, items);
        this.listener = listener;
        // Either screen or viewerTracker may be missing, and then readOnly keeps its false
        // default.
        if (activity5.screen != null && activity5.screen.viewerTracker != null) {
            readOnly = activity5.screen.viewerTracker.isNextMatchEnabled();
        }
    }

    @Override
    public void addItems(Object[] orig, boolean isAppend) {
        // An ad placeholder is added to the incoming array before merging, so positions seen by
        // getView may hold non-ChatItem objects.
        Object[] items = insertAdPlaceholder(orig, isAppend);
        mergeItems(items, isAppend, true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        try {
            final PeopleViewHolder holder;
            // A fresh cell is inflated and its child views are looked up once; recycled cells
            // reuse the holder stored as their tag.
            if (view == null) {
                view = inflater.inflate(R.layout.broadcast_people_grid_item, null);
                holder = new PeopleViewHolder();
                holder.nameView = view.findViewById(R.id.broadcast_profile_name);
                holder.locationView = view.findViewById(R.id.broadcast_profile_location);
                holder.imageView = view.findViewById(R.id.broadcast_profile_image);
                holder.acceptButton = view.findViewById(R.id.broadcast_general_accept);
                holder.rejectButton = view.findViewById(R.id.broadcast_general_reject);
                view.setTag(holder);
            } else {
                holder = (PeopleViewHolder) view.getTag();
            }
            if (getItem(position) instanceof ChatItem) {// Get item data
                final ChatItem item = (ChatItem) getItem(position);
                // The name is truncated to 15 characters by StringUtils.truncate, and item.url,
                // when non-null, is then appended after a comma and space.
                holder.nameView.setText(StringUtils.truncate(item.name, 15, true));
                if (item.url != null) {
                    holder.nameView.setText(holder.nameView.getText() + ", " + item.url);
                }
                // The location line appears only when both title and subtitle are non-blank; only
                // the title is truncated to 15 characters.
                if (!StringUtils.isBlank(item.title) && !StringUtils.isBlank(item.subtitle)) {
                    holder.locationView.setVisibility(View.VISIBLE);
                    holder.locationView.setText(StringUtils.truncate(item.title, 15, true) + ", " + item.subtitle);
                } else {// No location info
                    holder.locationView.setVisibility(View.GONE);
                }
                // Concatenating the boolean literals writes the text "true" into the query, so the
                // URL ends with "&smallImage=true&circle=true".
                String imageUrl = AppUtils.getServerBaseUrl() +
                        "/image?fileId=" + item.replyId +
                        "&avatarId=" + item.threadId +
                        "&personId=" + item.userId +
                        "&sex=" + item.avatar +
                        "&smallImage=" + true + "&circle=" + true;
                // Throws NullPointerException when the adapter's activity is null; the catch below
                // reports it, and the cell is returned without its image.
                Objects.requireNonNull(activity);
                MainActivity.appManager.requestHelper.gifLoader.loadImageWithStyle(imageUrl, holder.imageView, new String[]{"circle"});
                // Set listeners for both buttons
                if ("J".equals(listener.listType) && readOnly) {
                    holder.rejectButton.setVisibility(View.GONE);
                    holder.acceptButton.setVisibility(View.GONE);
                } else {
                    holder.rejectButton.setVisibility(View.VISIBLE);
                    holder.acceptButton.setVisibility(View.VISIBLE);
                    holder.rejectButton.setOnClickListener(new View.OnClickListener() {// Reject the user
                        @Override
                        public void onClick(View v) {
                            listener.rejectPerson(item);
                        }
                    });
                    holder.acceptButton.setOnClickListener(new View.OnClickListener() {// Approve the user.
                        @Override
                        public void onClick(View v) {
                            BroadcastPeopleGridView gridView = listener;
                            // For "J" lists the presenter removes the camera request; for "P"
                            // lists event 415 is dispatched for the user, the participant entry is
                            // updated and the private request count is refreshed; for any other
                            // listType none of this runs, but removePerson below still does.
                            if ("J".equals(gridView.listType)) {
                                gridView.presenter.removeCamRequest(item, true, true);
                            } else if ("P".equals(gridView.listType)) {
                                BroadcastScreen panel = gridView.presenter;
                                panel.apiClient.dispatchEvent(item.userId, "", 415);
                                panel.updateParticipant(panel.participants, item.userId, true);
                                panel.updatePrivateRequestCount();
                            }
                            gridView.removePerson(item);
                        }
                    });
                }
            } else {// Ad placeholder: clear what a recycled person cell left behind
                holder.nameView.setText("");
                holder.locationView.setVisibility(View.GONE);
                holder.imageView.setImageDrawable(null);
                // Clearing the listeners keeps a recycled cell from acting on the person it showed
                // before.
                holder.rejectButton.setOnClickListener(null);
                holder.acceptButton.setOnClickListener(null);
                holder.rejectButton.setVisibility(View.GONE);
                holder.acceptButton.setVisibility(View.GONE);
            }

        } catch (Throwable e) {
            // Any failure, including errors, is reported, and the view is still returned in
            // whatever state it reached.
            CrashReporter.report(e, true);
        }
        return view;
    }
}
