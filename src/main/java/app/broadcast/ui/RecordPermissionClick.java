/*
 * Dialog option that asks for audio-recording and external-storage permissions, then closes the
 * dialog. The permission result goes to a LiveScreenShareListenerB built for the broadcast
 * activity.
 */
package app.broadcast.ui;

import android.Manifest;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.base.ui.LiveScreenShareListenerB;

import com.mobile.eris.activity.LiveVideoBroadcastActivity;

public class RecordPermissionClick implements View.OnClickListener {

    @Override
    public void onClick(View view) {

        LiveVideoBroadcastActivity activity = controller.activity;
        String[] permissions = new String[] {
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE

        };

        // The request is made before dismissing, so the dialog closes even while the permission
        // prompt is pending.
        activity.requestPermission(permissions, new LiveScreenShareListenerB(activity));

        // This requires the dialog view's tag to hold its AlertDialog. A null or different tag
        // throws here.
        AlertDialog dialog = (AlertDialog) this.view.getTag();
        dialog.dismiss();
    }

    public RecordPermissionClick(BroadcastScreen broadcastScreen, View dialogView) {
        this.controller=broadcastScreen;
        this.view=dialogView;
    }

    public final BroadcastScreen controller;
    public final View view;
}
