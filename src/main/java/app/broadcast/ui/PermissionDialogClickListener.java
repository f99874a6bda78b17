/*
 * Click handler for a permission prompt. It closes the AlertDialog stored as the anchor view's
 * tag, then asks the activity for record-audio and external-storage permissions with a
 * LiveScreenShareListenerA callback. Any Throwable is reported rather than passed on, so a tag
 * that is not a dialog also prevents the permission request.
 */
package app.broadcast.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.base.ui.LiveScreenShareListenerA;
import app.support.CrashReporter;

public class PermissionDialogClickListener implements View.OnClickListener {
    public final BroadcastScreen holder;
    public final View anchorView;

    @Override
    public void onClick(View v) {
        try {
            ((AlertDialog)this.anchorView.getTag()).dismiss();
            holder.activity.requestPermission(new String[]{"android.permission.RECORD_AUDIO", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, new LiveScreenShareListenerA(holder.activity));
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }

    }

    public PermissionDialogClickListener(BroadcastScreen holder, View button) {
        this.holder = holder;
        this.anchorView = button;
    }
}
