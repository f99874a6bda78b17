/*
 * Dialog button handler that applies the user's own cached country code, region and city as the
 * search location, with -1 as the first argument, then closes the dialog.
 */
package app.base.ui;

import android.app.AlertDialog;
import android.view.View;

import com.mobile.eris.activity.SearchSettingsActivity;

import app.api.mapper.AppState;
import app.model.User;

public class SearchSettingsApplyListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final SearchSettingsActivity activity;

    public SearchSettingsApplyListener(SearchSettingsActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // The cache must be loaded before this click; if it is null, this line throws and the
        // dialog stays open.
        User appData = AppState.instance.cache;
        activity.applyLocationSelection(-1L, appData.countryCode, appData.region, appData.city);
        dialog.dismiss();
    }
}
