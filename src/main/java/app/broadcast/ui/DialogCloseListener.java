/*
 * Click handler that dismisses an AlertDialog stored on a view, then tells the broadcast screen
 * that no dialog is open.
 */
package app.broadcast.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.support.CrashReporter;

public class DialogCloseListener implements View.OnClickListener {

    public final BroadcastScreen owner;
    public final View view;

    public void onClick(View view) {
        try {
            // the dialog is kept in the view's tag
            AlertDialog wordGameDialog = (AlertDialog)this.view.getTag();
            wordGameDialog.dismiss();
            owner.setDialogOpen(false);
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
    }

    public DialogCloseListener(BroadcastScreen controller, View view) {
        this.owner = controller;
        this.view = view;
    }
}
