/*
 * Confirm handler for leaving a group. It sends a "remove" membership action for the current user
 * through the adapter's callback and shows a snackbar. It then closes the dialog and clears the
 * group's hidden flag.
 */
package app.broadcast.ui;

import android.content.DialogInterface;

import app.api.mapper.AppState;
import app.model.Group;
import app.support.StringUtils;

import com.erra.dating.app.R;

public class GroupLeaveClickListener implements android.content.DialogInterface.OnClickListener {

    private final Group group;
    private final GroupListAdapter adapter;

    public GroupLeaveClickListener(GroupListAdapter adapter, Group group) {
        this.adapter = adapter;
        this.group = group;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        adapter.callback.processMember(group.startId, AppState.instance.cache.userId, "remove");
        adapter.activity3.showSnackBar(StringUtils.getString(R.string.broadcast_group_leave_confirmed));
        dialog.dismiss();
        // The flag changes only after dismiss, and notifyDataSetChanged below makes the list
        // redraw rows with the new value.
        group.hidden = false;
        adapter.notifyDataSetChanged();
    }

}
