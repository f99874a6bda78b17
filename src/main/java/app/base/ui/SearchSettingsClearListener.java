/*
 * Dialog button handler that resets the search location by passing null for the country code and
 * region, while still passing the cached city, then closes the dialog.
 */
package app.base.ui;

import android.app.AlertDialog;
import android.view.View;

import com.mobile.eris.activity.SearchSettingsActivity;

import app.api.mapper.AppState;

public class SearchSettingsClearListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final SearchSettingsActivity activity;

    public SearchSettingsClearListener(SearchSettingsActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // The first argument is -1, the same value the apply button passes.
        activity.applyLocationSelection(-1L, null, null, AppState.instance.cache.city);
        dialog.dismiss();
    }
}
