/*
 * Binds each Group to a recycled grid row and wires the row's controls to other screens and to
 * confirmation dialogs. getView inflates a row once, caches its child views in a GroupRowHolder
 * stored as the view tag, and on every call rewrites text, images, colors, visibility and
 * listeners. The user's relation to the group shapes the row: the owner (cached user id equals
 * endId) gets update, a group flagged hidden gets leave, and any other group gets join.
 * bindStatusRow applies the same order to the background and status line. Child screens receive
 * data through the session cache or intent extras.
 */
package app.broadcast.ui;

import android.app.Dialog;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import com.erra.dating.app.R;
import com.mobile.eris.activity.ChatActivity;
import com.mobile.eris.activity.GroupActivity;
import com.mobile.eris.activity.GroupListActivity;
import com.mobile.eris.activity.GroupMembersActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.ProfileActivity;
import com.mobile.eris.custom.LabelWithCheckBox;

import app.api.mapper.AdAwareBaseAdapter;
import app.api.mapper.AppState;
import app.model.Group;
import app.model.User;
import app.notification.BadgeCounter;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.image.ImageLoader;
import app.support.SessionManager;
import app.support.StringUtils;

import java.util.Objects;

public class GroupListAdapter extends AdAwareBaseAdapter {
    
    /**
     * Activity used to start child screens, show dialogs and read colors.
     */
    public GroupListActivity activity3;
    /**
     * Kept for code outside this adapter; getView does not read it.
     */
    public GroupListLoader callback;
    
    public GroupListAdapter(MainActivity activity, GroupListActivity activity3, GroupListLoader callback, Object[] itemsToAdd) {
        // The base adapter starts without items; rows arrive through addItems.
        super(activity, null);
        
        this.activity3 = activity3;
        this.callback = callback;
    }
    
    @Override
    public void addItems(Object[] newItems, boolean addAtEnd) {
        // Every batch is passed to mergeItems with its third argument set to true.
        mergeItems(newItems, addAtEnd, true);
    }
    
    @Override
    public View getView(int index, View source, ViewGroup parent) {
        try {
            final GroupRowHolder rowHolder;
            
            // A new row is inflated and its lookups are cached once. Recycled rows reuse the
            // holder from the tag, so every state set below must be written on each bind, or
            // values from the previous group would remain.
            if (source == null) {
                source = inflater.inflate(R.layout.group_grid_item, null);
                
                rowHolder = new GroupRowHolder();
                
                rowHolder.groupImage = (ImageView) source.findViewById(R.id.group_row_image);
                rowHolder.groupName = (TextView) source.findViewById(R.id.group_row_name);
                rowHolder.personImage = (ImageView) source.findViewById(R.id.group_row_person_image);
                rowHolder.personFlag = (ImageView) source.findViewById(R.id.group_row_person_flag);
                rowHolder.personName = (TextView) source.findViewById(R.id.group_row_person_name);
                rowHolder.personLocation = (TextView) source.findViewById(R.id.group_row_person_location);
                rowHolder.memberCount = (TextView) source.findViewById(R.id.group_row_membercount);
                rowHolder.memberCountLayout = (LinearLayout) source.findViewById(R.id.group_row_membercount_layout);
                rowHolder.requestCount = (TextView) source.findViewById(R.id.group_row_requestcount);
                rowHolder.requestCountLayout = (LinearLayout) source.findViewById(R.id.group_row_requestcount_layout);
                rowHolder.membersLabel = (TextView) source.findViewById(R.id.group_row_members);
                rowHolder.requestsLabel = (TextView) source.findViewById(R.id.group_row_requests);
                rowHolder.membersLocked = (ImageView) source.findViewById(R.id.group_row_members_locked);
                rowHolder.requestsLocked = (ImageView) source.findViewById(R.id.group_row_requests_locked);
                rowHolder.joinButton = (AppCompatButton) source.findViewById(R.id.broadcast_group_join);
                rowHolder.detailsButton = (ImageView) source.findViewById(R.id.broadcast_group_view_details);
                rowHolder.detailsLayout = (LinearLayout) source.findViewById(R.id.broadcast_group_details_layout);
                rowHolder.visibleOnLiveStream = (LabelWithCheckBox) source.findViewById(R.id.broadcast_group_visibleonlivestream);
                rowHolder.membersCanBroadcast = (LabelWithCheckBox) source.findViewById(R.id.broadcast_group_memberscanbroadcast);
                rowHolder.publicLiveStream = (LabelWithCheckBox) source.findViewById(R.id.broadcast_group_publiclivestream);
                rowHolder.broadcastingDate = (TextView) source.findViewById(R.id.broadcast_group_broadcasting_date);
                rowHolder.createDate = (TextView) source.findViewById(R.id.broadcast_group_create_date);
                rowHolder.statusLayout = (LinearLayout) source.findViewById(R.id.broadcast_group_status_layout);
                rowHolder.statusText = (TextView) source.findViewById(R.id.broadcast_group_status);
                rowHolder.itemWrapper = (LinearLayout) source.findViewById(R.id.group_grid_item_wrapper);
                rowHolder.personLayout = (LinearLayout) source.findViewById(R.id.group_row_person_layout);
                
                rowHolder.msgWrapper = (LinearLayout) source.findViewById(R.id.broadcast_group_msg_wrapper);
                rowHolder.msgCountText = (TextView) source.findViewById(R.id.broadcast_group_msg_count);
    
                source.setTag(rowHolder);
            } else {
                rowHolder = (GroupRowHolder) source.getTag();
            }
            
            // The row's user comes from the group's locale field and is used for the name,
            // location, flag, photo and profile link.
            final Group item = (Group) getItem(index);
            rowHolder.person = item.locale;
            
            // limitId is preferred over sessionId as the image id. When both are null, a built-in
            // people icon is shown.
            Long imageId = item.limitId == null ? item.sessionId : item.limitId;
            if (imageId != null) {
                // For an image id of 42, the URL ends in "/image?fileId=42&smallImage=true".
                String imageUrl = AppUtils.getServerBaseUrl() + "/image?fileId=" + imageId + "&smallImage=true";
                Objects.requireNonNull(activity);
                MainActivity.appManager.requestHelper.gifLoader.loadImageWithStyle(imageUrl, rowHolder.groupImage, new String[]{"rounded"});
            } else {
                rowHolder.groupImage.setImageResource(R.drawable.icon_contact_people);
            }
            
            String name = item.title;
            // A blank title falls back to the zone field.
            name = StringUtils.isBlank(name) ? item.zone : name;
            
            rowHolder.groupName.setText(name);
            rowHolder.personName.setText(StringUtils.formatName(rowHolder.person.token, rowHolder.person.age, rowHolder.person.isSelf()));
            // For example, a city of Rome and a country of Italy give "Rome, Italy".
            rowHolder.personLocation.setText(rowHolder.person.city + ", " + rowHolder.person.country);
            // minAge is shown as the member count and maxAge as the request count. The same two
            // fields gate the member and request links and the lock icons further down.
            rowHolder.memberCount.setText(String.valueOf(item.minAge));
            rowHolder.requestCount.setText(String.valueOf(item.maxAge));
    
            ImageLoader.loadFlag(rowHolder.personFlag, rowHolder.person.countryCode);
            
            Objects.requireNonNull(activity);
            MainActivity.appManager.requestHelper.gifLoader.loadPersonImage(rowHolder.person, "smallImage=true&circle=true", rowHolder.personImage, new String[]{"circle"});
            
            // The details panel is collapsed on every bind, so a recycled row never shows another
            // group as expanded.
            rowHolder.detailsLayout.setVisibility(View.GONE);
            // The three checkboxes show autoPlay, soundEnabled and vibrateEnabled; no preference
            // key is bound to them.
            rowHolder.visibleOnLiveStream.bindUnkeyed(null, StringUtils.getString(R.string.broadcast_group_visibleonlivestream), item.autoPlay, false);
            rowHolder.membersCanBroadcast.bindUnkeyed(null, StringUtils.getString(R.string.broadcast_group_memberscanbroadcast), item.soundEnabled, false);
            rowHolder.publicLiveStream.bindUnkeyed(null, StringUtils.getString(R.string.broadcast_group_publiclivestream), item.vibrateEnabled, false);
            // The broadcasting date comes from endDate and the create date from startDate.
            rowHolder.broadcastingDate.setText(DateUtils.formatDateTime(item.endDate));
            rowHolder.createDate.setText(DateUtils.formatDateTime(item.startDate));
    
            rowHolder.detailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap flips the details panel between GONE and VISIBLE.
                    rowHolder.detailsLayout.setVisibility(rowHolder.detailsLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                }
            });
    
            rowHolder.personLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity3, ProfileActivity.class);
                    intent.putExtra("PROFILE_ID", item.locale.userId);
                    // The profile screen gets the user id as an extra and the full user object
                    // through the session cache under "PERSON".
                    SessionManager.getInstance().cache.put("PERSON", item.locale);
                    activity3.startActivity(intent);
                }
            });
    
            // The message area starts hidden; only the owner and hidden branches below show it.
            rowHolder.msgWrapper.setVisibility(View.GONE);
            int msgCount;
            // Owner first, then hidden, then everyone else. An owner whose group is also hidden
            // therefore gets the update button.
            if (AppState.instance.cache.userId.equals(item.endId)) {
                rowHolder.joinButton.setText(StringUtils.getString(R.string.broadcast_group_update));
                rowHolder.joinButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity3, GroupActivity.class);
                        // The group editor receives the group through the session cache under
                        // "GROUP".
                        SessionManager.getInstance().cache.put("GROUP", item);
                        activity3.startActivity(intent);
                    }
                });
                
                rowHolder.msgWrapper.setVisibility(View.VISIBLE);
                // The owner's unread count comes from maxRetries, while the hidden branch uses
                // retryCount.
                msgCount = item.maxRetries;
            } else if (item.hidden) {
                rowHolder.joinButton.setText(StringUtils.getString(R.string.broadcast_group_leave));
                rowHolder.joinButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showGroupLeaveDialog(item);
                    }
                });
                
                rowHolder.msgWrapper.setVisibility(View.VISIBLE);
                msgCount = item.retryCount;
            } else {
                rowHolder.joinButton.setText(StringUtils.getString(R.string.broadcast_group_join));
                rowHolder.joinButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showGroupJoinDialog(item);
                    }
                });
                // Rows in the join state carry no unread count, so the badge stays hidden.
                msgCount = 0;
            }
            
            // A count of zero or less hides the badge. For example, 5 shows "+5" at 11 sp, and 150
            // is capped to "+99" at 10 sp.
            if (msgCount > 0) {
                rowHolder.msgCountText.setVisibility(View.VISIBLE);
                rowHolder.msgCountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                
                int shownCount = msgCount;
                if (msgCount > 99) {
                    rowHolder.msgCountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                    shownCount = 99;
                }
                rowHolder.msgCountText.setText("+" + String.valueOf(shownCount));
            } else {
                rowHolder.msgCountText.setVisibility(View.GONE);
            }
    
            // Links and colors are reset to their defaults before being enabled conditionally, so
            // a recycled row keeps none of them.
            rowHolder.memberCountLayout.setOnClickListener(null);
            rowHolder.requestCountLayout.setOnClickListener(null);
            
            rowHolder.memberCount.setTextColor(activity3.getResources().getColor(R.color.black));
            rowHolder.membersLabel.setTextColor(activity3.getResources().getColor(R.color.black));
            rowHolder.requestCount.setTextColor(activity3.getResources().getColor(R.color.black));
            rowHolder.requestsLabel.setTextColor(activity3.getResources().getColor(R.color.black));
            
            rowHolder.membersLabel.setText(StringUtils.getString(R.string.broadcast_group_members));
            rowHolder.requestsLabel.setText(StringUtils.getString(R.string.broadcast_group_requests));
    
            // The owner, or anyone when autoSave is set, gets blueberry, clickable counts, but
            // only for counts above zero. Everyone else sees lock icons next to the non-zero
            // counts.
            if (item.autoSave || AppState.instance.cache.userId.equals(item.endId)) {
                if (item.minAge > 0) {
                    rowHolder.memberCount.setTextColor(activity3.getResources().getColor(R.color.blueberryColor));
                    rowHolder.membersLabel.setTextColor(activity3.getResources().getColor(R.color.blueberryColor));
                    rowHolder.memberCountLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Members and requests open the same screen, which is told what to
                            // load by LOAD_TYPE "M" or "R" with the group in the session cache.
                            Intent intent = new Intent(activity3, GroupMembersActivity.class);
                            SessionManager.getInstance().cache.put("GROUP", item);
                            intent.putExtra("LOAD_TYPE", "M"); // M for members
                            activity3.startActivity(intent);
                        }
                    });
                }
                
                if (item.maxAge > 0) {
                    rowHolder.requestCount.setTextColor(activity3.getResources().getColor(R.color.blueberryColor));
                    rowHolder.requestsLabel.setTextColor(activity3.getResources().getColor(R.color.blueberryColor));
                    rowHolder.requestCountLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activity3, GroupMembersActivity.class);
                            SessionManager.getInstance().cache.put("GROUP", item);
                            intent.putExtra("LOAD_TYPE", "R"); // R for requests
                            activity3.startActivity(intent);
                        }
                    });
                }
                
                // Lock icons are hidden whenever the counts are open to this user.
                rowHolder.membersLocked.setVisibility(View.GONE);
                rowHolder.requestsLocked.setVisibility(View.GONE);
            } else {
                // Both locks are hidden first, then each is shown again only when its count is
                // above zero.
                rowHolder.membersLocked.setVisibility(View.GONE);
                rowHolder.requestsLocked.setVisibility(View.GONE);
                if (item.minAge > 0) {
                    rowHolder.membersLocked.setVisibility(View.VISIBLE);
                }
    
                if (item.maxAge > 0) {
                    rowHolder.requestsLocked.setVisibility(View.VISIBLE);
                }
            }
            
            // attach `msg` label click event
            if (rowHolder.msgWrapper.getVisibility() == View.GONE) {
                // A hidden message area gets no listener, so it cannot open the chat.
                rowHolder.msgWrapper.setOnClickListener(null);
            } else {
                // The count is captured at bind time; the listener uses this value, not the
                // group's current fields.
                final int finalMsgCount = msgCount;
                rowHolder.msgWrapper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Intent intent = new Intent(activity3, ChatActivity.class);
                            intent.putExtra("GROUP", item);
                            // The chat screen is opened first. If starting it throws, the badge
                            // and counts stay unchanged.
                            activity3.startActivity(intent);
                            
                            // reset new message count for this group
                            if (finalMsgCount > 0) {
                                // The global badge is lowered by the captured count and the row
                                // badge is hidden. Both count fields are zeroed, so the next bind
                                // of this group shows no badge whichever branch applies.
                                BadgeCounter.instance.decrementCount("TYPE_GROUP_MESSAGE", (long) finalMsgCount);
                                rowHolder.msgCountText.setVisibility(View.GONE);
                                item.maxRetries = 0;
                                item.retryCount = 0;
                            }
                        } catch (Exception e) {
                            CrashReporter.instance.report(e, true);
                        }
                    }
                });
            }
            
            // The status line and background are set last, with the same owner, hidden and other
            // order as the button.
            bindStatusRow(rowHolder, item);
        } catch (Throwable e) {
            // Any failure while binding is reported, and the row is still returned, possibly
            // partly filled.
            CrashReporter.instance.report(e, true);
        }
        
        return source;
    }
    
    /**
     * Asks the user to confirm leaving; yes goes to GroupLeaveClickListener and no to
     * GroupDismissListener.
     */
    private void showGroupLeaveDialog(Group group) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity3, R.style.RoundedDialog);
            builder.setPositiveButton(StringUtils.getString(R.string.general_yes), new GroupLeaveClickListener(this, group))
                    .setNegativeButton(StringUtils.getString(R.string.general_no), new GroupDismissListener(this));
            Dialog dialog = builder.setTitle(StringUtils.getString(R.string.general_confirmation))
                    .setMessage(StringUtils.getString(R.string.broadcast_group_leave_confirm)).create();
            // The dialog is shown only while the activity is not finishing, because showing a
            // dialog on a closing activity can fail.
            if (!activity3.isFinishing()) {
                dialog.show();
            }
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
    }
    
    /**
     * Asks the user to confirm a join request; yes goes to GroupJoinClickListener and no to
     * GroupDismissClickListener.
     */
    private void showGroupJoinDialog(Group group) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity3, R.style.RoundedDialog);
            builder.setPositiveButton(StringUtils.getString(R.string.general_yes), new GroupJoinClickListener(this, group))
                    .setNegativeButton(StringUtils.getString(R.string.general_no), new GroupDismissClickListener(this));
            Dialog dialog = builder.setTitle(StringUtils.getString(R.string.general_confirmation))
                    .setMessage(StringUtils.getString(R.string.broadcast_group_join_request)).create();
            if (!activity3.isFinishing()) {
                dialog.show();
            }
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
    }
    
    /**
     * Each branch sets the background explicitly, so recycled rows never keep another group's
     * color. The owner sees "owner - approved" or "owner - waiting approval" depending on
     * notifyEnabled. Members see a fixed member line, and other rows hide the status.
     */
    public final void bindStatusRow(final GroupRowHolder rowHolder, final Group item) {
        if (AppState.instance.cache.userId.equals(item.endId)) {
            rowHolder.itemWrapper.setBackgroundColor(activity3.getResources().getColor(R.color.oldLaceColor));
            rowHolder.statusLayout.setVisibility(View.VISIBLE);
            String status = item.notifyEnabled ? StringUtils
                    .getString(R.string.broadcast_group_status_approved) : StringUtils.getString(R.string.broadcast_group_status_waitingapproval);
            rowHolder.statusText.setText(StringUtils.getString(R.string.broadcast_group_youareowner) + " - " + status);
        } else if (item.hidden) {
            rowHolder.itemWrapper.setBackgroundColor(activity3.getResources().getColor(R.color.softGreenColor));
            rowHolder.statusLayout.setVisibility(View.VISIBLE);
            rowHolder.statusText.setText(StringUtils.getString(R.string.broadcast_group_youaremember));
        } else {
            rowHolder.itemWrapper.setBackgroundColor(activity3.getResources().getColor(R.color.white));
            rowHolder.statusLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * Cached child views of one row plus the user currently bound to it; one holder lives in each
     * row's tag.
     */
    public static class GroupRowHolder {
        
        public ImageView groupImage;
        public TextView groupName;
        
        public ImageView personImage;
        public ImageView personFlag;
        public TextView personName;
        public TextView personLocation;
        
        public TextView memberCount;
        public TextView membersLabel;
        public LinearLayout memberCountLayout;
        
        public TextView requestCount;
        public TextView requestsLabel;
        public LinearLayout requestCountLayout;
        
        public ImageView membersLocked;
        public ImageView requestsLocked;
        
        public AppCompatButton joinButton; // update/leave/join
        
        public ImageView detailsButton;
        public LinearLayout detailsLayout;
        public LabelWithCheckBox visibleOnLiveStream;
        public LabelWithCheckBox membersCanBroadcast;
        public LabelWithCheckBox publicLiveStream;
        public TextView broadcastingDate;
        public TextView createDate;
        public LinearLayout statusLayout;
        public TextView statusText;
        
        public LinearLayout itemWrapper;
        public LinearLayout personLayout;
        
        public LinearLayout msgWrapper;
        public TextView msgCountText;
        
        /**
         * Replaced on each bind with the group's locale user.
         */
        public User person;
        
    }
}
