/*
 * Dialog button handler that selects the member with targetId in the list fragment, runs its
 * requestBeforeView for that id using the session's main activity, and then closes the dialog. The
 * event handler argument is not stored.
 */
package app.broadcast.ui;

import android.content.DialogInterface;

import app.support.SessionManager;

public class LeaveClickListener implements DialogInterface.OnClickListener {

    public final Long targetId;
    public final BroadcastListFragment owner;

    public LeaveClickListener(BroadcastEventHandler eventHandler, BroadcastListFragment owner, Long targetId){
        this.owner = owner;
        this.targetId = targetId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.owner.selectMemberById(targetId);
        this.owner.requestBeforeView(SessionManager.getInstance().activity, targetId, null, targetId, true);
        dialog.dismiss();
    }
}
