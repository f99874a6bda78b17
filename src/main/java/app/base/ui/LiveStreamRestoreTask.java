/*
 * Runnable that brings a still-running live broadcast back in front of the user. It acts only when
 * all three checks pass: the top activity is MainActivity, the mirror view parent on the session's
 * activity is not visible, and the broadcast activity is not finishing. It then reorders the
 * broadcast activity to the front and shows a toast; any exception is reported.
 */
package app.base.ui;

import android.content.Intent;
import android.view.View;

import com.erra.dating.app.R;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.activity.MainActivity;

import app.api.mapper.ActivityStack;
import app.support.CrashReporter;
import app.support.SessionManager;

public class LiveStreamRestoreTask implements Runnable {
    public final LiveVideoBroadcastActivity activity;

    public LiveStreamRestoreTask(LiveVideoBroadcastActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            if (ActivityStack.instance.getCurrentActivity() instanceof MainActivity) {
                if (SessionManager.getInstance().activity.findViewById(R.id.broadcast_player_mirror_view_parent).getVisibility() != View.VISIBLE) {
                    // A finishing broadcast activity is not revived, so a stream that is closing
                    // stays closed.
                    if (!activity.isFinishing()) {
                        // bring the running broadcast back to the front
                        Intent intent = new Intent(activity, LiveVideoBroadcastActivity.class);
                        // FLAG_ACTIVITY_REORDER_TO_FRONT moves an existing instance of the
                        // broadcast activity forward instead of creating a new one, so the running
                        // stream's activity is reused.
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        activity.startActivity(intent);
                        activity.showToast("Live stream state restored");
                    }
                }
            }
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }
}
