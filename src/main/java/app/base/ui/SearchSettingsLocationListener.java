/*
 * Dialog button handler that closes the dialog and opens the location selector with request code
 * 7. The chosen location then comes back to the search settings activity through onActivityResult
 * under that code.
 */
package app.base.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.mobile.eris.activity.LocationSelectorActivity;
import com.mobile.eris.activity.SearchSettingsActivity;

public class SearchSettingsLocationListener implements View.OnClickListener {
    public final SearchSettingsActivity activity;
    public final AlertDialog dialog;

    public SearchSettingsLocationListener(SearchSettingsActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        Intent intent = new Intent(activity, LocationSelectorActivity.class);
        activity.startActivityForResult(intent, 7);
    }
}
