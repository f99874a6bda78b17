package com.mobile.eris.misc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Restarts the application: the launcher activity is started in a new task and the current
 * process then exits, so every static state is built again.
 */
public class ProcessPhoenix {

    /**
     * Throws when the package has no launcher activity; SessionManager.restartApp reports that.
     */
    public static void triggerRebirth(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
        Runtime.getRuntime().exit(0);
    }
}
