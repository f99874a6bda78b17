/*
 * Shows a group's members or pending join requests in a grid and lets permitted users act on them.
 * getView binds each DatedRecord to a cell with a status icon, name, location, relative date and
 * avatar. It shows accept/reject buttons for role "R" or a remove button for role "M" when the
 * current user may act. A button click goes through applyMemberAction, which sends the action to
 * the server through a private GroupListLoader, drops the record from the list locally, lowers a
 * count on groupInfo and asks the activity to refresh its title.
 */
package app.broadcast.ui;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.erra.dating.app.R;
import com.mobile.eris.activity.GroupMembersActivity;
import com.mobile.eris.activity.MainActivity;

import java.util.Arrays;
import java.util.Objects;

import app.api.mapper.AdAwareBaseAdapter;
import app.api.mapper.AppState;
import app.model.DatedRecord;
import app.model.Group;
import app.support.DateUtils;
import app.support.StringUtils;
import app.support.CrashReporter;

public class GroupMembersAdapter extends AdAwareBaseAdapter {
    /**
     * Used only to send processMember requests; its grid and search state are never initialised
     * here.
     */
    public GroupListLoader loader;
    public GroupMembersActivity activity5;
    public Group groupInfo;
    public String role;// Expecting to receive either a M or R role

    public static class MemberViewHolder {
        public TextView nameView;
        public TextView locationView;
        public ImageView statusIcon;
        public TextView dateView;
        public ImageView avatarView;
        public AppCompatButton acceptButton;
        public AppCompatButton rejectButton;
        public AppCompatButton removeButton;
    }

    public GroupMembersAdapter(MainActivity activity1, GroupMembersActivity activity5, Group groupInfo, String role, Object[] items) {
        super(activity1, null);
        loader = new GroupListLoader();
        this.activity5 = activity5;
        this.groupInfo = groupInfo;
        this.role = role;
    }

    /**
     * The server call is queued first, and the list changes at once without waiting for the
     * result; groupInfo.startId is sent as the group id and record.recordId as the profile id.
     */
    public static void applyMemberAction(GroupMembersAdapter adapter, final DatedRecord record, final String action) {
        adapter.loader.processMember(adapter.groupInfo.startId, record.recordId, action);
        int length = 0;
        // With one item or none, the list is cleared. Otherwise every DatedRecord whose id differs
        // is kept, so 5 items become an array of 4.
        if (adapter.items.length - 1 > 0) {
            length = adapter.items.length - 1;
            // newItems is sized for the full list and trimmed to the kept count by Arrays.copyOf;
            // items that are not DatedRecord instances are dropped as well.
            Object[] newItems = new Object[adapter.items.length];
            int index = 0;
            for (Object item : adapter.items) {
                if (item instanceof DatedRecord && !record.recordId.equals(((DatedRecord) item).recordId)) {
                    newItems[index++] = item;
                }
            }
            adapter.mergeItems(Arrays.copyOf(newItems, index), false, true);
        } else {
            adapter.mergeItems(null, false, true);
        }
        adapter.notifyDataSetChanged();
        // Role "R" lowers groupInfo.maxAge and role "M" lowers groupInfo.minAge, each by one and
        // clamped at zero, so a count of 0 stays 0.
        if ("R".equals(adapter.role)) {// Approval, decrease request count
            if (--adapter.groupInfo.maxAge < 0) {
                adapter.groupInfo.maxAge = 0;
            }
        } else if ("M".equals(adapter.role)) {// Member removal, decrease members count
            if (--adapter.groupInfo.minAge < 0) {
                adapter.groupInfo.minAge = 0;
            }
        }
        adapter.activity5.refreshTitle();
    }

    @Override
    public void addItems(Object[] items, boolean isAppend) {
        // No ad placeholder is inserted here, which getView relies on when it casts every item to
        // DatedRecord.
        mergeItems(items, isAppend, true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        try {
            final GroupMembersAdapter.MemberViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.broadcast_group_member_grid_item, null);
                holder = new MemberViewHolder();
                holder.nameView = view.findViewById(R.id.people_row_person_name);
                holder.locationView = view.findViewById(R.id.people_row_person_location);
                holder.statusIcon = view.findViewById(R.id.people_row_person_status);
                holder.dateView = view.findViewById(R.id.people_row_person_date);
                holder.avatarView = view.findViewById(R.id.people_row_person_image);
                holder.acceptButton = view.findViewById(R.id.broadcast_group_member_accept);
                holder.rejectButton = view.findViewById(R.id.broadcast_group_member_reject);
                holder.removeButton = view.findViewById(R.id.broadcast_group_member_remove);
                view.setTag(holder);
            } else {// Restore viewHolder
                holder = (MemberViewHolder) view.getTag();
            }
            // A non-DatedRecord item makes this cast throw; the failure is reported and the cell
            // is returned unbound.
            final DatedRecord record = (DatedRecord) getItem(position);// Get item data
            // A maxAge of 1 on the record's owner selects the online icon; any other value selects
            // offline.
            if (record.owner.maxAge.equals(1)) {
                holder.statusIcon.setImageResource(R.drawable.icon_online);
            } else {
                holder.statusIcon.setImageResource(R.drawable.icon_offline);
            }
            holder.nameView.setText(StringUtils.formatName(record.owner.token, record.owner.age, record.owner.isSelf()));
            holder.locationView.setText(record.owner.city + ", " + record.owner.country);
            // The record date's epoch milliseconds are converted by DateUtils.toTimestamp and
            // rendered as relative text.
            holder.dateView.setText(DateUtils.formatRelative(DateUtils.toTimestamp(record.recordDate.getTime())));
            view.setBackgroundColor(Color.TRANSPARENT);
            // Assign profile pictures with image cache
            Objects.requireNonNull(activity);
            MainActivity.appManager.requestHelper.gifLoader.loadPersonImage(record.owner, "smallImage=" + true + "&circle=" + true, holder.avatarView, new String[]{"circle"});
            // Hide all buttons by default
            holder.acceptButton.setVisibility(View.GONE);
            holder.rejectButton.setVisibility(View.GONE);
            holder.removeButton.setVisibility(View.GONE);
            // Because && binds tighter than ||, buttons appear when the current user id equals
            // groupInfo.endId, or when the role is "M" and the current user is the record itself;
            // for any role other than "R" or "M" nothing is shown.
            if (AppState.instance.cache.userId.equals(groupInfo.endId)              // Admin/User
                    || "M".equals(role) && AppState.instance.cache.userId.equals(record.recordId)    // Member list
            ) {
                if ("R".equals(role)) {// Setup accept/reject action for requests
                    holder.acceptButton.setVisibility(View.VISIBLE);
                    holder.rejectButton.setVisibility(View.VISIBLE);
                    holder.acceptButton.setOnClickListener(new View.OnClickListener() {// Approve on the server
                        @Override
                        public void onClick(View v) {
                            applyMemberAction(GroupMembersAdapter.this, record, "approve");
                        }
                    });
                    holder.rejectButton.setOnClickListener(new View.OnClickListener() {// Reject on the server
                        @Override
                        public void onClick(View v) {
                            applyMemberAction(GroupMembersAdapter.this, record, "reject");
                        }
                    });
                } else if ("M".equals(role)) {// Settings for removing members
                    holder.removeButton.setVisibility(View.VISIBLE);
                    holder.removeButton.setOnClickListener(new View.OnClickListener() {// Remove user from the server
                        @Override
                        public void onClick(View v) {
                            applyMemberAction(GroupMembersAdapter.this, record, "remove");
                        }
                    });
                }
            }
            cacheView(record, view);
        } catch (Throwable e) {
            CrashReporter.report(e, true);
        }
        return view;
    }
}
