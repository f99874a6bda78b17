/*
 * Holds process-wide session state: the lazily created singleton, the current main activity and a
 * general object cache. Its methods start or resume a media call and move tasks between foreground
 * and background around a live broadcast. They also show a map location and restart the process.
 * Activity lookups go through ActivityStack, so they act on whatever activity it reports as
 * current.
 */
package app.support;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.activity.LocationMapActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.MediaCallActivity;
import com.mobile.eris.misc.ProcessPhoenix;
import com.mobile.eris.profile.UpdateUserFragment;

import app.api.mapper.ActivityStack;
import app.api.mapper.AppState;
import app.base.ui.BaseActivity;
import app.model.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionManager {
    public static SessionManager instance = null;
    public static void restartApp(Context context) {
        try {
            ProcessPhoenix.triggerRebirth(context);
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }
    public Map<String, Object> cache = new HashMap<String, Object>();
    public void startMediaCall(User user, String str, boolean isService) {
        boolean z2 = false;
        // For "CAA" and "CAV" calls the RECEIVE_MEDIA_CALL setting is checked first, and the call
        // is dropped when checkForNotification returns false.
        if ("CAA".equals(str) || "CAV".equals(str)) {
            if (!UpdateUserFragment.getInstance().checkForNotification(AppState.instance.cache.userSettings, "RECEIVE_MEDIA_CALL")) {
                return;
            }
        }
        ActivityStack stack = ActivityStack.instance;
        MediaCallActivity mediaCallActivity = (MediaCallActivity) ActivityStack.instance.findLatestOf(MediaCallActivity.class);

        // An open call screen whose known person differs from the caller is ended. Otherwise, a
        // paused call screen is resumed with its own person, and z2 marks this resume.
        if (!(mediaCallActivity == null || mediaCallActivity.getPerson() == null || user == null || mediaCallActivity.getPerson().userId == null || mediaCallActivity.getPerson().userId.equals(user.userId))) {
            mediaCallActivity.endCall();
        } else if (!(mediaCallActivity == null || !mediaCallActivity.isPaused())) {
            z2 = true;
            user = mediaCallActivity.getPerson();
        }
        // From a service a screen opens only when resuming a paused call; otherwise it opens
        // unless a LiveVideoBroadcastActivity is current.
        if (!isService || z2) {
            BaseActivity currentActivity = ActivityStack.instance.getCurrentActivity();
            if (!(currentActivity instanceof LiveVideoBroadcastActivity)) {
                Intent intent = new Intent(currentActivity, MediaCallActivity.class);
                if (z2) {
                    intent.setFlags(67239936);
                }
                intent.putExtra("PERSON", user);
                intent.putExtra("CALL_TYPE", str);
                ActivityStack.instance.getCurrentActivity().startActivity(intent);
            }
        }
    }

    public MainActivity activity = null;
    public SessionManager() {
        new HashMap<>();
    }

    /**
     * Created on first use; activity stays null until some caller assigns it.
     */
    public static SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    @TargetApi(21)
    public void bringActivityToFront(BaseActivity baseActivity, BaseActivity baseActivity2) {
        ActivityManager activityManager = (ActivityManager) baseActivity2.getSystemService("activity");
        if (activityManager != null) {
            List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
            baseActivity.moveTaskToBack(false);
            for (ActivityManager.AppTask next : appTasks) {
                if (baseActivity2.getClass().getName().equals(next.getTaskInfo().baseIntent.getComponent().getClassName())) {
                    next.moveToFront();
                }
            }
        }
    }

    /**
     * When cls is the broadcast screen's own class, a non-broadcasting screen restarts itself and
     * a broadcasting one is brought in front of the main activity. For any other class, a new
     * intent is built from the main activity, or, while broadcasting, the main activity's task is
     * brought forward. An intent is started only when the screen is not broadcasting.
     */
    public void navigateTo(LiveVideoBroadcastActivity activity, Class<?> cls) {
        Intent intent = null;
        if (activity.getClass().getName().equals(cls.getName())) {
            if (!activity.isBroadcasting()) {
                intent = new Intent(activity, cls);
            } else {
                bringActivityToFront(this.activity, activity);
            }
        } else if (!activity.isBroadcasting()) {
            intent = new Intent(this.activity, cls);
        } else {
            bringActivityToFront(activity, this.activity);
        }
        if (!activity.isBroadcasting() && intent != null) {
            intent.addFlags(131072);
            activity.startActivity(intent);
        }
    }

    /**
     * Opens LocationMapActivity from the current activity in view-only mode, passing the
     * coordinates as LAT and LNG extras.
     */
    public void showLocationOnMap(Double d, Double d2) {
        ActivityStack stack = ActivityStack.instance;
        BaseActivity currentActivity = ActivityStack.instance.getCurrentActivity();
        Intent intent = new Intent(currentActivity, LocationMapActivity.class);
        intent.putExtra("LAT", d);
        intent.putExtra("LNG", d2);
        intent.putExtra("MAP_ONLY_VIEW", true);
        ActivityStack.instance.getCurrentActivity().startActivity(intent);
    }
}
