/*
 * On click, closes the AlertDialog held in the anchor view's tag and flips the host screen between
 * private and public. Any failure is reported instead of thrown.
 */
package app.broadcast.ui;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;

import app.support.CrashReporter;

public class PrivacyToggleClickListener implements View.OnClickListener {
    public final BroadcastScreen host;
    public final View anchorView;

    /**
     * {@inheritDoc}
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View v) {
        try {
            AlertDialog tagChooserDialog = (AlertDialog) anchorView.getTag();
            tagChooserDialog.dismiss();
            // Both menu items are looked up each time; findItem returns null when the toolbar menu
            // lacks the id.
            MenuItem make_private = this.host.toolbar.getMenu().findItem(
                    R.id.action_broadcast_makeprivate);
            MenuItem make_public = this.host.toolbar.getMenu().findItem(
                    R.id.action_broadcast_makepublic);
            // Passing the inverse of enabled means every click toggles the state, and setPrivacy
            // receives both menu items to update.
            BroadcastScreen.setPrivacy(this.host, !this.host.enabled,
                    make_private, make_public);
        } catch (Throwable ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

    public PrivacyToggleClickListener(BroadcastScreen broadcastScreen,
            View view) {
        this.host = broadcastScreen;
        this.anchorView = view;
    }
}
