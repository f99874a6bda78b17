/*
 * Handles the popup menu for one joined player's video slot, acting on the view whose id is the
 * entry's index. Zoom goes through the controller's viewBinder, while fullscreen, hiding and
 * relayout go through the controller itself. The profile item opens the player's owner. The sound
 * and show/hide items are toggles: each keeps its state in a PlayerState flag and retitles the
 * item to the opposite action.
 */
package app.broadcast.ui;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.erra.dating.app.R;

import app.support.StringUtils;
import app.support.CrashReporter;

public class JoinerMenuListener implements PopupMenu.OnMenuItemClickListener {

    public final BroadcastController owner;
    public final PlayerState entry;

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        try {
            // The player's view id equals entry.index, and the same index identifies the player to
            // setPlayerMuted.
            View playerView = owner.activity.findViewById(entry.index);
            switch (item.getItemId()) {
                case R.id.broadcast_joiner_menu_shrink:
                    owner.viewBinder.zoomView(playerView, false);
                    break;
                case R.id.broadcast_joiner_menu_enlarge:
                    owner.viewBinder.zoomView(playerView, true);
                    break;
                case R.id.broadcast_joiner_menu_fullscreen:
                    owner.fillParent(playerView, true);
                    break;
                case R.id.broadcast_joiner_menu_profile:
                    owner.activity.screen.openUserProfile(entry.data.owner);
                    break;
                case R.id.broadcast_joiner_menu_sound:
                    // entry.loading serves as this menu's mute flag. When false, the player is
                    // muted and the item retitled to unmute; when true, both steps are reversed.
                    if (!entry.loading) {
                        owner.activity.setPlayerMuted(entry.index, true);
                        item.setTitle(StringUtils.getString(R.string.broadcast_joiner_menu_unmute));
                        entry.loading = true;
                    } else {
                        owner.activity.setPlayerMuted(entry.index, false);
                        item.setTitle(StringUtils.getString(R.string.broadcast_joiner_menu_mute));
                        entry.loading = false;
                    }
                    break;
                case R.id.broadcast_joiner_menu_showhide:
                    // entry.visible flips on each use. When false, the slot is hidden and the flag
                    // set to true; when true, the layout is restored and the flag cleared.
                    if (!entry.visible) {
                        owner.hideSlot(playerView);
                        item.setTitle(StringUtils.getString(R.string.broadcast_joiner_menu_show));
                        entry.visible = true;
                    } else {
                        BroadcastController.restoreLayout(owner, playerView);
                        item.setTitle(StringUtils.getString(R.string.broadcast_joiner_menu_hide));
                        entry.visible = false;
                    }
                    break;
                case R.id.broadcast_joiner_menu_split_screen:
                    // entry.muted chooses between laying out the slots and refreshing them.
                    if (!entry.muted) {
                        owner.layoutSlots();
                    } else
                        owner.refreshSlots();
                    break;
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
        // Returns false for every item, including after an error, so the click is reported as not
        // consumed.
        return false;
    }

    public JoinerMenuListener(BroadcastController owner, PlayerState state) {
        this.owner = owner;
        this.entry = state;
    }
}
