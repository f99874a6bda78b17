/*
 * Handles checkbox changes from the notification settings screen. It turns the control key into a
 * setting name through the fragment's geyKeyFromType. Three notification keys are saved locally as
 * "true" or "false" strings, and any other key is passed to the fragment's updateUserData as a
 * "setting".
 */
package app.account.ui;

import android.content.SharedPreferences;

import app.util.Util;

import com.mobile.eris.custom.LabelWithCheckBox;

public class NotifyToggleListener implements LabelWithCheckBox.CheckedResultListener {

    /**
     * Gives access to the key mapping, to mainActivity's preferences and to updateUserData.
     */
    public final NotificationSettingsFragment fragment;

    public NotifyToggleListener(NotificationSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onResult(String key, boolean isChecked) {
        // The string saved below is String.valueOf(isChecked). This matches what bindToggles reads
        // back, where only "false" means off.
        String settingKey = fragment.geyKeyFromType(key);
        if ("NOTIFY_ALERTS".equals(settingKey)) {
            SharedPreferences prefs = fragment.mainActivity.appManager.preferences.prefs;
            // If prefs is null, the change is not saved but the method still reports success.
            if (prefs != null) {
                Util.putStringAndApply(
                    prefs,
                    "NOTIFY_ALERTS",
                    String.valueOf(isChecked)
                );
            }
        } else if ("NOTIFY_INSIDE_ALERTS".equals(settingKey)) {
            SharedPreferences prefs = fragment.mainActivity.appManager.preferences.prefs;
            if (prefs != null) {
                Util.putStringAndApply(
                    prefs,
                    "NOTIFY_INSIDE_ALERTS",
                    String.valueOf(isChecked)
                );
            }
        } else if ("VIBRATE_ON_NOTIFY".equals(settingKey)) {
            SharedPreferences prefs = fragment.mainActivity.appManager.preferences.prefs;
            if (prefs != null) {
                Util.putStringAndApply(
                    prefs,
                    "VIBRATE_ON_NOTIFY",
                    String.valueOf(isChecked)
                );
            }
        } else {
            // Any key not handled locally is sent through updateUserData with the new state as
            // "true" or "false".
            fragment.updateUserData("setting", settingKey, String.valueOf(isChecked), null);
        }
        // Returns true on every path, including when nothing was saved.
        return true;
    }
}
