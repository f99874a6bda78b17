/*
 * Sets up the Facebook SDK when run: auto-init, automatic event logging and advertiser ID
 * collection are turned off first, and only when the settings app key is non-empty and not "X" is
 * it set as application id, auto-init turned back on and the SDK initialized.
 * AppState.instance.settings must be loaded before run; any exception, including a missing
 * settings object, is reported and swallowed.
 */
package app.api.mapper;

import com.facebook.FacebookSdk;
import com.mobile.eris.activity.MainActivity;

import app.support.CrashReporter;
import app.support.StringUtils;

public class FacebookInitTask implements Runnable {

    public final MainActivity activity;

    public FacebookInitTask(ConfigLoader cl, MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {

            // These three switches run before the key check, so they stay off when there is no
            // usable key.
            FacebookSdk.setAutoInitEnabled(false);
            FacebookSdk.setAutoLogAppEventsEnabled(false);
            FacebookSdk.setAdvertiserIDCollectionEnabled(false);

            // There is no need to perform any operation if we don't have a key
            if (StringUtils.isEmpty(AppState.instance.settings.appKey) || "X".equals(AppState.instance.settings.appKey)) {
                return;
            }

            FacebookSdk.setApplicationId(AppState.instance.settings.appKey);
            FacebookSdk.setAutoInitEnabled(true);
            FacebookSdk.sdkInitialize(activity, new FacebookSdk.InitializeCallback() {
                @Override
                public void onInitialized() {
                }
            });

        } catch (Exception e) {
            CrashReporter.report(e, true);
        }
    }
}
