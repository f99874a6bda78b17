/*
 * On click, closes the AlertDialog held in the anchor view's tag, then stops playback on the host
 * activity's first player.
 */
package app.broadcast.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.support.CrashReporter;

public class DialogDismissStopListener implements android.view.View.OnClickListener {

    /** Dialog Tag for dismissal. */
    public final View anchorView;
    /** Owning screen. */
    public final BroadcastScreen host;

    public DialogDismissStopListener(final BroadcastScreen parent,
            final View view) {
        this.host = parent;
        this.anchorView = view;
    }

    /**
     * {@inheritDoc}
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(final View v) {
        try {
            // The dialog is dismissed first, so it is closed even if stopping playback fails. Any
            // Throwable is reported rather than thrown.
            AlertDialog dialog = (AlertDialog) anchorView.getTag();
            dialog.dismiss();
            this.host.activity.getFirstPlayer().stopPlayback();
        } catch (Throwable ex) {
            CrashReporter.instance.report(ex, true);
        }
    }
}
