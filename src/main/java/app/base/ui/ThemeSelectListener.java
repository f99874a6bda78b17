/*
 * Click handler for a theme row. It reads the AppTheme stored as the clicked view's tag, saves its
 * id under "default_theme_id" in the shared preference store, then relaunches ThemeActivity
 * through the adapter's activity.
 */
package app.base.ui;

import android.content.SharedPreferences;
import android.view.View;

import com.mobile.eris.activity.ThemeActivity;

import app.support.CrashReporter;
import app.support.PreferenceStore;
import app.theme.AppTheme;

public class ThemeSelectListener implements View.OnClickListener {
    public final ThemeActivity.ThemeListAdapter parent;

    public ThemeSelectListener(ThemeActivity.ThemeListAdapter parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View view) {
        try {
            ThemeActivity activity = parent.activity;
            AppTheme theme = (AppTheme) view.getTag();
            // The store is created on first use and kept in the static AppTheme.preferenceStore
            // field for later callers.
            if (AppTheme.preferenceStore == null) {
                AppTheme.preferenceStore = new PreferenceStore(activity);
            }
            PreferenceStore store = AppTheme.preferenceStore;
            String themeId = theme.id;
            SharedPreferences preferences = store.prefs;
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("default_theme_id", themeId);
                // commit writes synchronously, so the id is saved before the activity is
                // relaunched.
                editor.commit();
            }
            parent.activity.launchActivity(ThemeActivity.class);
        } catch (Exception ex) {
            // Failures, such as a view with no AppTheme tag, are reported with false as the second
            // argument, and no relaunch happens.
            CrashReporter.instance.report(ex, false);
        }
    }
}
