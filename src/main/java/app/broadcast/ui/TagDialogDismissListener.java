/*
 * On click, closes the AlertDialog held in the anchor view's tag. The service argument of the
 * constructor is ignored.
 */
package app.broadcast.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.mobile.eris.broadcast.BroadcastRecorderService;

public class TagDialogDismissListener implements View.OnClickListener {
    public final View anchorView;

    /**
     * {@inheritDoc}
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View v) {
        // The tag must hold an AlertDialog, and errors are not caught here.
        AlertDialog tagChooserDialog = (AlertDialog) anchorView.getTag();
        tagChooserDialog.dismiss();
    }

    public TagDialogDismissListener(final BroadcastRecorderService service,
            final View anchorView) {
        this.anchorView = anchorView;
    }
}
