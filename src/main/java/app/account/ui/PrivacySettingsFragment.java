/*
 * Fragment that inflates the privacy settings layout and binds each LabelWithCheckBox to a keyed
 * label, a starting checked state and one shared PrivacyCheckListener. Most starting states come
 * from checkForNotification over the cached user settings. Auto login is read from local
 * SharedPreferences, and show-my-age comes from the cache's hideMyAge flag. Box changes then flow
 * to PrivacyCheckListener, which maps the reported type to a key through geyKeyFromType. If
 * inflation itself fails, the error is reported and the returned view is null.
 */
package app.account.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.custom.LabelWithCheckBox;
import com.mobile.eris.profile.UpdateUserFragment;

import app.api.mapper.AppState;
import app.support.CrashReporter;
import app.support.StringUtils;

/*
 * The purpose of this class is to set up the privacy settings page.
 * These settings are booleans; most of them are sent to the server, auto login is stored locally.
 */
public class PrivacySettingsFragment extends UpdateUserFragment {

	/**
	 * Must run on a view inflated from the privacy layout, because every box is looked up by id
	 * and used without a null check. Returns early, binding nothing, when the user cache is null,
	 * and the boxes then keep their layout defaults and have no listener.
	 */
	public final void bindPrivacyBoxes(View vi) {

		if (AppState.instance.cache == null) {
			return;
		}

		// One listener instance serves all boxes; it tells them apart by the type passed to its
		// onResult.
		PrivacyCheckListener listener = new PrivacyCheckListener(this);

		final LabelWithCheckBox locationList = vi.findViewById(R.id.privacy_share_location);
		locationList.bindKeyed("checkbox_SHARE_LOCATION",
				StringUtils.getString(R.string.privacy_share_location),
				checkForNotification(AppState.instance.cache.userSettings, "SHARE_LOCATION"));
		locationList.setResultListener(listener);

		SharedPreferences preferences = MainActivity.appManager.preferences.prefs;
		// Auto login defaults to on. Only a stored value of exactly "false" turns it off, so a
		// missing preference store, a missing entry or any other string all show the box checked.
		boolean isAutoLogonEnabled = true;
		String autoLogon = preferences != null ? preferences.getString("AUTO_LOGIN", null) : null;
		if ("false".equals(autoLogon)) {
			isAutoLogonEnabled = false;
		}

		final LabelWithCheckBox autoLoginList = vi.findViewById(R.id.privacy_auto_login);
		autoLoginList.bindKeyed("checkbox_AUTO_LOGIN",
				StringUtils.getString(R.string.privacy_auto_login),
				isAutoLogonEnabled);
		autoLoginList.setResultListener(listener);

		final LabelWithCheckBox acceptCommentsList = vi.findViewById(R.id.privacy_accept_comments);
		acceptCommentsList.bindKeyed("checkbox_ACCEPT_COMMENTS",
				StringUtils.getString(R.string.privacy_accept_comments),
				checkForNotification(AppState.instance.cache.userSettings, "ACCEPT_COMMENTS"));
		acceptCommentsList.setResultListener(listener);

		final LabelWithCheckBox acceptMessagesList = vi
				.findViewById(R.id.privacy_accept_media_messages);
		acceptMessagesList.bindKeyed("checkbox_ACCEPT_MEDIA_MESSAGES",
				StringUtils.getString(R.string.privacy_accept_media_messages),
				checkForNotification(AppState.instance.cache.userSettings, "ACCEPT_MEDIA_MESSAGES"));
		acceptMessagesList.setResultListener(listener);

		final LabelWithCheckBox acceptMessageCallsList = vi
				.findViewById(R.id.privacy_accept_media_calls);
		acceptMessageCallsList.bindKeyed("checkbox_RECEIVE_MEDIA_CALL",
				StringUtils.getString(R.string.privacy_accept_media_calls),
				checkForNotification(AppState.instance.cache.userSettings, "RECEIVE_MEDIA_CALL"));
		acceptMessageCallsList.setResultListener(listener);

		// Show us online checkbox list.
		final LabelWithCheckBox showMeOnlineList = vi.findViewById(R.id.privacy_show_me_online);
		showMeOnlineList.bindKeyed("checkbox_SHOW_ME_ONLINE",
				StringUtils.getString(R.string.privacy_show_me_online),
				checkForNotification(AppState.instance.cache.userSettings, "SHOW_ME_ONLINE"));
		showMeOnlineList.setResultListener(listener);

		final LabelWithCheckBox showMyProfileVisitList = vi
				.findViewById(R.id.privacy_show_my_profile_visit);
		showMyProfileVisitList.bindKeyed("checkbox_SHOW_MY_PROFILE_VISIT",
				StringUtils.getString(R.string.privacy_show_my_profile_visit),
				checkForNotification(AppState.instance.cache.userSettings,
						"SHOW_MY_PROFILE_VISIT"));
		showMyProfileVisitList.setResultListener(listener);

		final LabelWithCheckBox showMyAgeList = vi.findViewById(R.id.privacy_show_my_age);
		// Unlike the other boxes, the starting state here is the inverse of cache.hideMyAge, not a
		// checkForNotification lookup.
		showMyAgeList.bindKeyed("checkbox_SHOW_MY_AGE",
				StringUtils.getString(R.string.privacy_show_my_age),
				!AppState.instance.cache.hideMyAge);
		showMyAgeList.setResultListener(listener);

		final LabelWithCheckBox acceptAdultContent = vi.findViewById(R.id.privacy_allow_adult_content);
		acceptAdultContent.bindKeyed("checkbox_ALLOW_ADULT_CONTENT",
				StringUtils.getString(R.string.privacy_allow_adult_content),
				checkForNotification(AppState.instance.cache.userSettings, "ALLOW_ADULT_CONTENT"));
		acceptAdultContent.setResultListener(listener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View vi = null;

		try {
			vi = inflater.inflate(R.layout.update_user_privacy_fragment,
					container, false);
			// Binding runs inside the try, so a missing cache field or view id is reported rather
			// than crashing the fragment.
			bindPrivacyBoxes(vi);

		} catch (Throwable e) {
			CrashReporter.instance.report(e, true);
		}

		return vi;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
