/*
 * Dialog button handler that finishes the host screen's activity and then dismisses the dialog,
 * for whichever button index it receives.
 */
package app.broadcast.ui;

import android.content.DialogInterface;

public class ActivityFinishListener implements DialogInterface.OnClickListener {
    public final BroadcastScreen activityHost;

    public ActivityFinishListener(BroadcastScreen host) {
        this.activityHost = host;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        this.activityHost.activity.finish();
        dialog.dismiss();
    }
}
