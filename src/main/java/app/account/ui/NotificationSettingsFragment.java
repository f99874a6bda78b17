/*
 * Inflates the notification settings screen and binds two checkboxes to values kept in local
 * SharedPreferences. Both boxes share one NotifyToggleListener, which writes changes back to the
 * same preference keys that are read here.
 */
package app.account.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.support.CrashReporter;
import app.support.StringUtils;

import com.erra.dating.app.R;
import com.mobile.eris.custom.LabelWithCheckBox;
import com.mobile.eris.profile.UpdateUserFragment;

/**
 *  NotificationSettings
 */

public class NotificationSettingsFragment extends UpdateUserFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;

        try {
            view = inflater.inflate(R.layout.update_user_notification_fragment, container, false);
            bindToggles(view);
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public final void bindToggles(View view) {
        // Only the preferences holder is required here. Its prefs field may still be null, and
        // that case is handled per key below.
        if (mainActivity.appManager.preferences == null) return;

        // notifications
        final NotifyToggleListener listener = new NotifyToggleListener(this);
        String key = "NOTIFY_ALERTS";
        SharedPreferences prefs = mainActivity.appManager.preferences.prefs;
        // Missing prefs and a missing key both give null, and null counts as enabled below.
        String defVal = prefs != null ? prefs.getString(key, null) : null;
        boolean isTrue;
        LabelWithCheckBox notifyAlerts = (LabelWithCheckBox) view.findViewById(R.id.notify_alerts);
        // Notifications default to on: only a stored "false" unchecks the box, and "true" or null
        // leave it checked.
        isTrue = !"false".equals(defVal);
        // The "checkbox_" prefix matches the key format the listener receives in onResult.
        notifyAlerts.bindKeyed("checkbox_" + key, StringUtils.getString(R.string.notify_alerts), isTrue);
        notifyAlerts.setResultListener(listener);

        //inside notifications
        key = "NOTIFY_INSIDE_ALERTS";
        // Read again from the same holder. The value is the same one used for the first toggle.
        prefs = mainActivity.appManager.preferences.prefs;
        defVal = prefs != null ? prefs.getString(key, null) : null;
        LabelWithCheckBox notifyInsideAlerts = (LabelWithCheckBox) view.findViewById(R.id.notify_inside_alerts);
        isTrue = !"false".equals(defVal);
        notifyInsideAlerts.bindKeyed("checkbox_" + key, StringUtils.getString(R.string.notify_inside_alerts), isTrue);
        notifyInsideAlerts.setResultListener(listener);
    }
}
