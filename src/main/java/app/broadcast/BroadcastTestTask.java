package app.broadcast;

import android.content.Intent;

import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.activity.MainActivity;

import app.support.CrashReporter;
import app.support.SessionManager;

/**
 * The debug menu's broadcast test: opens the user's own live broadcast screen, so camera,
 * encoder and publishing can be tried without going through the live list.
 */
public class BroadcastTestTask {
    public static final BroadcastTestTask instance = new BroadcastTestTask();

    public void runTest() {
        try {
            MainActivity activity = SessionManager.getInstance().activity;
            Intent intent = new Intent(activity, LiveVideoBroadcastActivity.class);
            intent.putExtra("MEMBER_BROADCAST_TYPE", 1);
            activity.startActivity(intent);
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }
}
