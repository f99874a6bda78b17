/*
 * Closes the dialog stored in the view's tag and finishes the broadcast screen's activity, in that
 * order; failures are reported.
 */
package app.broadcast.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.support.CrashReporter;

public class EndOptionClickListener implements View.OnClickListener {
    public final BroadcastScreen controller;
    public final View dialogView;

    public EndOptionClickListener(BroadcastScreen broadcastScreen, View view) {
        controller = broadcastScreen;
        dialogView = view;
    }

    @Override
    public void onClick(View v) {
        try {
            AlertDialog dialog = (AlertDialog) dialogView.getTag();
            dialog.dismiss();
            controller.activity.finish();
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
    }
}
