/*
 * Singleton that drives the profile popup menu and the network requests it triggers (block, show
 * interest, map lookup, confirmed profile action). Each request goes through the session's request
 * helper with this object as listener. onPreExecute turns the request id and string arguments into
 * a server URL, and onPostExecute handles the reply by id. Map coordinates and the completion
 * callback are held in fields between the request and its reply, so each reply reads whatever the
 * most recent call stored there.
 */
package app.account.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.erra.dating.app.R;
import com.mobile.eris.activity.ChatActivity;
import com.mobile.eris.activity.GroupListActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.WallpaperActivity;

import app.api.mapper.ActivityStack;
import app.api.mapper.AppState;
import app.base.ui.BaseActivity;
import app.base.ui.ChatMenuItemCallbackB;
import app.base.ui.ChatMenuItemCallbackA;
import app.model.FlagRecord;
import app.model.ServerResult;
import app.model.User;
import app.network.RequestHelper;
import app.network.RequestListener;
import app.support.CrashReporter;
import app.support.ReservoirCache;
import app.support.SessionManager;
import app.support.StringUtils;

public class ProfileMenu implements RequestListener {
    /**
     * Shared instance; every caller uses the same fields, so overlapping calls overwrite each
     * other's stored coordinates and callback.
     */
    public static ProfileMenu instance = new ProfileMenu();
    /**
     * Set by showOnMap before request 58 and read back on its success, because the reply itself
     * carries no coordinates.
     */
    public Double mapLatitude;
    public Double mapLongitude;
    /**
     * Completion callback for the most recent block or confirm call. It is run after a successful
     * reply to 16, 97 or 107, and null means nothing is run.
     */
    public RequestHelper.Callback callback = null;

    /**
     * Request 16 receives its three values as strings in the order onPreExecute reads them: source
     * id, target id, block flag.
     */
    public void sendBlockRequest(Long sourceProfileId, Long targetProfileId, boolean block, RequestHelper.Callback callback) {
        try {
            this.callback = callback;
            SessionManager.getInstance().activity.appManager.requestHelper.executeTask(this, 16, false, String.valueOf(sourceProfileId), String.valueOf(targetProfileId), String.valueOf(block));
            // On block, the contact is dropped from the local cache right after the request is
            // queued, without waiting for the server reply. Unblocking leaves the cache untouched.
            if (block) ReservoirCache.getInstance().removeContact(targetProfileId, false, null);
        } catch (Throwable t) {
            CrashReporter.instance.report(t, true);
        }
    }

    /**
     * Blocks or unblocks on behalf of the cached current user.
     */
    public void setBlocked(Long profileId, boolean status, RequestHelper.Callback callback) {
        sendBlockRequest(AppState.instance.cache.userId, profileId, status, callback);
    }

    /**
     * Shows exactly one of the two items: unblock when the record is muted, block otherwise. A
     * missing item or record leaves the menu unchanged.
     */
    public void updateBlockMenu(MenuItem blockItem, MenuItem unblockItem, FlagRecord location) {
        if (blockItem == null || unblockItem == null || location == null) return;

        if (location.muted) {
            unblockItem.setVisible(true);
            blockItem.setVisible(false);
        } else {
            blockItem.setVisible(true);
            unblockItem.setVisible(false);
        }
    }

    /**
     * Builds the popup, wires its item actions and makes the anchor open it on click; the returned
     * popup is not shown yet.
     */
    public PopupMenu createMenu(BaseActivity activity, View anchor, final User user) {
        PopupMenu popup = new PopupMenu(activity, anchor);
        popup.inflate(R.menu.profile_top_menu);
        MenuItem unblockItem = popup.getMenu().findItem(R.id.action_unblock);
        MenuItem blockItem = popup.getMenu().findItem(R.id.action_block);
        MenuItem chatWallpaperItem = popup.getMenu().findItem(R.id.action_wallpaper);
        MenuItem clearChatItem = popup.getMenu().findItem(R.id.action_clear_chat);
        MenuItem addRemoveContactItem = popup.getMenu().findItem(R.id.action_contact_menu_addremove_member);

        // Class names are compared exactly, so only a ChatActivity itself, not a subclass, gets
        // the wallpaper, clear-chat and contact items, and the contact item's label is synced from
        // the chat.
        if (activity.getClass().getName().equals(ChatActivity.class.getName())) {
            chatWallpaperItem.setVisible(true);
            clearChatItem.setVisible(true);
            addRemoveContactItem.setVisible(true);
            ((ChatActivity) activity).updateContactMenuItem(addRemoveContactItem);
        }

        // Menu block and unblock pass a null callback, which also clears any callback stored by an
        // earlier call.
        updateBlockMenu(blockItem, unblockItem, user.location);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_broadcast_groups:
                Intent listIntent = new Intent(activity, GroupListActivity.class);
                listIntent.putExtra("PROFILE_ID", user.userId);
                activity.startActivity(listIntent);
                break;
                case R.id.action_block:
                setBlocked(user.userId, true, null);
                break;
                case R.id.action_unblock:
                setBlocked(user.userId, false, null);
                break;
                case R.id.action_report_abuse:
                new AbuseReportDialog(activity, user.userId).showReportDialog("PR");
                break;
                case R.id.action_send_gift:
                new GiftDialog(activity, user.userId).showGiftDialog();
                break;
                case R.id.action_show_interest:
                sendShowInterest(user.userId);
                break;
                case R.id.action_wallpaper:
                final Intent intent = new Intent(activity.getApplicationContext(), WallpaperActivity.class);
                // Request code 13 delivers the chosen wallpaper to the calling activity's result
                // handler.
                activity.startActivityForResult(intent, 13);
                break;
                // Reached only from a chat screen, since only there is this item made visible
                // here. Request 20 is sent with the chat as listener, so the chat handles the
                // reply.
                case R.id.action_clear_chat: {
                final ChatActivity chat = (ChatActivity) activity;
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        SessionManager.getInstance().activity.appManager.requestHelper.executeTask(chat, 20, true, String.valueOf(chat.profile.userId));
                    } catch (Throwable t) {
                        CrashReporter.instance.report(t, true);
                    }
                    dialog.dismiss();
                }
            };
            DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RoundedDialog);
            builder.setPositiveButton(StringUtils.getString(R.string.general_yes), dialogClickListener).setNegativeButton(StringUtils.getString(R.string.general_no), dismissListener);
            // The dialog is skipped while the activity is finishing, to avoid showing a window on
            // a closing screen.
            if (!activity.isFinishing()) {
                builder.setTitle(StringUtils.getString(R.string.clear_chat_history_title))
                        .setMessage(StringUtils.getString(R.string.clear_chat_history_body)).create().show();
                            }
                break;
                }
                case R.id.action_contact_menu_addremove_member: {
                ChatActivity chat = (ChatActivity) activity;
                try {
                    // When updateContactMenuItem returns false the profile is saved as a contact,
                    // otherwise it is removed. The success toast appears only when the cache call
                    // returns true.
                    if (!chat.updateContactMenuItem(item)) {
                        if (ReservoirCache.getInstance().saveContact(chat.profile, true, new ChatMenuItemCallbackA(chat, item)))
                            chat.showToast(StringUtils.getString(R.string.general_successful));
                    } else if (ReservoirCache.getInstance().removeContact(chat.profile.userId, true, new ChatMenuItemCallbackB(chat, item)))
                        chat.showToast(StringUtils.getString(R.string.general_successful));
                } catch (Exception e) {
                    CrashReporter.instance.report(e, true);
                }
                break;
                }
                case R.id.action_show_on_map:
                if (user != null) showOnMap(user);
                break;
            }
            // Returning false for every item, handled or not, reports the click as not consumed.
            return false;
            }
        });
        anchor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.show();
            }
        });
        return popup;
    }

    /**
     * Asks for confirmation before sending request 107 with the user id and type. The stored
     * callback runs only after a successful reply.
     */
    public void confirmProfileAction(final User user, final String type, RequestHelper.Callback callback) {
        this.callback = callback;
        Activity activity = ActivityStack.instance.getCurrentActivity();
        // Type "S" selects one message prefix and any other type the second. The user's token and
        // a question mark are then appended, giving "<prefix> <token>?".
        String confirmationMessage = "S".equals(type) ? StringUtils.decryptString("S78ba0FfrQeFHqkvNOz3DvcBsOlSbD4LB486kp0OcLcdqXDYL02FTw==") : StringUtils.decryptString("S78ba0FfrQeFHqkvNOz3DpTo1uSWTfIigaZo5CEcU2R1z3rhDZwV/AU1MCYpJ1sf");
        confirmationMessage += " " + user.token + "?";
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    // The dialog is dismissed before the request is queued, so a request failure
                    // is only reported and never blocks closing.
                    SessionManager.getInstance().activity.appManager.requestHelper.executeTask(ProfileMenu.this, 107, true, String.valueOf(user.userId), type);
                } catch (Throwable t) {
                    CrashReporter.instance.report(t, true);
                }
            }
        };
        DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RoundedDialog);
        builder.setPositiveButton(StringUtils.getString(R.string.general_yes), dialogClickListener).setNegativeButton(StringUtils.getString(R.string.general_no), dismissListener);
        if (!activity.isFinishing()) {
            builder.setTitle(StringUtils.getString(R.string.general_confirmation))
                    .setMessage(confirmationMessage).create().show();
        }
    }

    /**
     * Request 34; the reply handler reads the profile id back from the result params.
     */
    public void sendShowInterest(Long profileId) {
        try {
            SessionManager.getInstance().activity.appManager.requestHelper.executeTask(this, 34, false, String.valueOf(profileId));
        } catch (Throwable t) {
            CrashReporter.instance.report(t, true);
        }
    }

    public void showOnMap(User user) {
        try {
            // Coordinates are captured before the request so the success handler can center the
            // map on them.
            mapLatitude = user.lat;
            mapLongitude = user.lng;
            SessionManager.getInstance().activity.appManager.requestHelper.executeTask(this, 58, true, String.valueOf(user.userId));
        } catch (Throwable t) {
            CrashReporter.instance.report(t, true);
        }
    }

    /**
     * Dispatches on request id. Failed or null results are ignored for every id.
     */
    @Override
    public void onPostExecute(MainActivity activity, int requestId, ServerResult record) {
        switch (requestId) {
            case 58:
                if (record != null && record.success) {
                    SessionManager.getInstance().showLocationOnMap(mapLatitude, mapLongitude);
                }
                break;
            case 34:
                if (record != null && record.success) {
                    // params[0] is parsed from its string form, for example "123" gives 123L.
                    Long profileId = Long.parseLong(String.valueOf(record.params[0]));
                    // notify about the shown interest unless notifications are suppressed
                    if (!AppState.instance.cache.isInvisible()) {
                        // Sends websocket message type 46 with an empty body to the profile that
                        // received the interest.
                        SessionManager.getInstance().activity.getWebSocket().sendMessage(profileId, "", 46);
                    }
                }
                break;
            case 107:
            // Ids 107, 16 and 97 share one completion path through the stored callback.
            case 16:
            case 97:
                if (record != null && record.success && callback != null) callback.onResult();
                break;
        }
    }

    /**
     * Builds the request URL from a string-resource base plus query parameters taken from the
     * arguments by position, and returns null for unknown ids.
     */
    @Override
    public String onPreExecute(MainActivity activity, int requestId, Object... o) {
        switch (requestId) {
            case 58:
                return StringUtils.getString(R.string.server_profile_show_onmap) + "?profileId=" + String.valueOf(o[0]);
            case 34:
                return StringUtils.getString(R.string.server_profile_show_interest) + "?profileId=" + String.valueOf(o[0]);
            case 16:
                // For example, arguments "5", "9", "true" give base +
                // "?fromProfileId=5&profileId=9&block=true".
                return StringUtils.getString(R.string.server_profile_block) + "?fromProfileId=" + String.valueOf(o[0]) + "&profileId=" + String.valueOf(o[1]) + "&block=" + String.valueOf(o[2]);
            case 97:
                // Needs five arguments, in the order from-profile, profile, block flag, id,
                // seconds; fewer would throw an index error here.
                return StringUtils.getString(R.string.server_profile_blockfromstream) + "?fromProfileId=" + String.valueOf(o[0]) + "&profileId=" + String.valueOf(o[1]) + "&block=" + String.valueOf(o[2]) + "&id=" + String.valueOf(o[3]) + "&seconds=" + String.valueOf(o[4]);
            case 107:
                return StringUtils.getString(R.string.server_profile_acaction) + "?profileId=" + String.valueOf(o[0]) + "&type=" + String.valueOf(o[1]);

        }
        return null;
    }

}
