/*
 * Confirm handler for joining a group from the group list. It sends a "request" membership action
 * for the current user through the adapter's callback, shows a confirmation snackbar, and closes
 * the dialog.
 */
package app.broadcast.ui;

import android.content.DialogInterface;

import app.api.mapper.AppState;
import app.model.Group;
import app.support.StringUtils;

import com.erra.dating.app.R;

public class GroupJoinClickListener implements android.content.DialogInterface.OnClickListener {

    private final Group group;
    private final GroupListAdapter adapter;

    public GroupJoinClickListener(GroupListAdapter adapter, Group group) {
        this.adapter = adapter;
        this.group = group;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The group is identified by its startId and the user by the id cached in AppState.
        adapter.callback.processMember(group.startId, AppState.instance.cache.userId, "request");
        adapter.activity3.showSnackBar(StringUtils.getString(R.string.broadcast_group_join_requested));
        dialog.dismiss();
    }

}
