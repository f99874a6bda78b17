/*
 * Builds the user settings menu inside the main activity's content area and wires its entries to
 * other screens. The first six entries open UpdateUserActivity with an activeTabIndex from 0 to 5,
 * and the search entry opens SearchSettingsActivity with searchType "search". Labels come from
 * string resources and are set in code rather than in the layout. The RequestListener methods are
 * empty, so this class sends no requests of its own.
 */
package app.api.mapper;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.SearchSettingsActivity;
import com.mobile.eris.activity.UpdateUserActivity;

import app.model.ServerResult;
import app.network.RequestListener;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;

public class SettingsScreen implements RequestListener {
    /**
     * Created eagerly; show keeps no state, so callers can use this one instance.
     */
    public static SettingsScreen instance = new SettingsScreen();

    public void show() {
        try {
            // The activity comes from the session; if it is null, the resulting exception is
            // caught and reported at the end.
            final MainActivity activity = SessionManager.getInstance().activity;

            View settingsView = activity.getViewFromLayout(R.layout.user_settings, null);
            // The view is placed on screen first and then its children are looked up and filled
            // in.
            activity.showDynamicContent(settingsView, R.string.left_menu_settings);

            TextView editAccountTextView = settingsView.findViewById(R.id.user_settings_edit_account);
            TextView editProfileTextView = settingsView.findViewById(R.id.user_settings_edit_profile);
            TextView myPhotoTextView = settingsView.findViewById(R.id.user_settings_myphotos);
            TextView messageFilterTextView = settingsView.findViewById(R.id.user_settings_message_filter);
            TextView privacyTextView = settingsView.findViewById(R.id.user_settings_privacy);
            TextView notificationsTextView = settingsView.findViewById(R.id.user_settings_notifications);
            TextView searchSettingsTextView = settingsView.findViewById(R.id.user_settings_search_settings);
            TextView showErrorDialogTextView = settingsView.findViewById(R.id.user_settings_show_errors);

            editAccountTextView.setText(StringUtils.getString(R.string.user_settings_edit_account));
            editProfileTextView.setText(StringUtils.getString(R.string.user_settings_edit_profile));
            myPhotoTextView.setText(StringUtils.getString(R.string.user_settings_myphotos));
            messageFilterTextView.setText(StringUtils.getString(R.string.user_settings_message_filter));
            privacyTextView.setText(StringUtils.getString(R.string.user_settings_privacy));
            notificationsTextView.setText(StringUtils.getString(R.string.user_settings_notifications));
            searchSettingsTextView.setText(StringUtils.getString(R.string.user_settings_search_settings));

            // One intent is shared by the six account entries. Each click overwrites
            // activeTabIndex before starting the activity. Example: tapping privacy after edit
            // account sends 4, not 0.
            final Intent intent = new Intent(activity, UpdateUserActivity.class);

            editAccountTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intent.putExtra("activeTabIndex", 0);
                    activity.startActivity(intent);
                }
            });
            editProfileTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intent.putExtra("activeTabIndex", 1);
                    activity.startActivity(intent);
                }
            });
            myPhotoTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intent.putExtra("activeTabIndex", 2);
                    activity.startActivity(intent);
                }
            });
            messageFilterTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intent.putExtra("activeTabIndex", 3);
                    activity.startActivity(intent);
                }
            });
            privacyTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intent.putExtra("activeTabIndex", 4);
                    activity.startActivity(intent);
                }
            });
            notificationsTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intent.putExtra("activeTabIndex", 5);
                    activity.startActivity(intent);
                }
            });
            searchSettingsTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Search settings use their own intent so the shared tab extra does not reach
                    // this activity.
                    Intent searchSettingsIntent = new Intent(activity, SearchSettingsActivity.class);
                    searchSettingsIntent.putExtra("searchType", "search");
                    activity.startActivity(searchSettingsIntent);
                }
            });

        } catch (Throwable ex) {
            // Any failure while building the menu is reported instead of crashing the activity.
            CrashReporter.instance.report(ex, true);
        }
    }

    /**
     * No requests are issued, so there is nothing to handle.
     */
    @Override
    public void onPostExecute(MainActivity activity, int requestId, ServerResult response) {
    }

    @Override
    public String onPreExecute(MainActivity activity, int requestId, Object... requestData) {
        // Null means no URL is provided for any request id.
        return null;
    }
}
