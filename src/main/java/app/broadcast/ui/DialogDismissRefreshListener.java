/*
 * On click, closes the AlertDialog held in the anchor view's tag, then asks the host screen's API
 * client to request the member list again.
 */
package app.broadcast.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

public class DialogDismissRefreshListener implements View.OnClickListener {

    /** Dialog Tag for dismissal. */
    public final View anchorView;
    /** Owning screen. */
    public final BroadcastScreen host;

    public DialogDismissRefreshListener(final BroadcastScreen parent,
            final View anchorView) {
        this.host = parent;
        this.anchorView = anchorView;
    }

    /**
     * {@inheritDoc}
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(final View v) {
        // The tag must hold an AlertDialog. Nothing here catches errors, so a wrong tag type or a
        // null tag throws to the caller.
        AlertDialog dialog = (AlertDialog) anchorView.getTag();
        dialog.dismiss();
        this.host.apiClient.requestMemberList();
    }
}
