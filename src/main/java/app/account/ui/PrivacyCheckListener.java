/*
 * Receives checkbox changes from the privacy settings fragment and stores them. The auto-login key
 * is written locally as "true" or "false" into shared preferences. Every other key is sent through
 * the fragment's updateUserData under the "setting" category.
 */
package app.account.ui;

import android.content.SharedPreferences;

import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.custom.LabelWithCheckBox;

import app.support.PreferenceStore;
import app.util.Util;

/*
 * This listener is fed from checkboxes on the privacy settings page.
 */
public class PrivacyCheckListener implements
		LabelWithCheckBox.CheckedResultListener {

	public final PrivacySettingsFragment fragment;

	public PrivacyCheckListener(PrivacySettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onResult(final String type, final boolean checked) {

		final String key = fragment.geyKeyFromType(type);
		if ("AUTO_LOGIN".equals(key)) {
			PreferenceStore preferenceStore = MainActivity.appManager.preferences;
			String value = String.valueOf(checked);
			SharedPreferences preferences = preferenceStore.prefs;
			// If the preference store has no SharedPreferences, the auto-login change is dropped
			// without notice.
			if (preferences != null) {
				Util.putStringAndApply(preferences, "AUTO_LOGIN", value);
			}
		} else {
			fragment.updateUserData("setting", key, String.valueOf(checked), null);
		}
		return true;

	}

}
