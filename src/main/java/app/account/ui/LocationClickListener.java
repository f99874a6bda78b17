/*
 * Click handler for the profile-edit fragment that opens the location picker seeded with the
 * cached country code, and does nothing while the fragment's activity is null.
 */
package app.account.ui;

import android.content.Intent;
import android.view.View;

import com.mobile.eris.activity.LocationSelectorActivity;

import app.api.mapper.AppState;

public class LocationClickListener implements View.OnClickListener {

    public final ProfileEditFragment owner;

    public LocationClickListener(ProfileEditFragment profileEdit) {
        this.owner = profileEdit;
    }

    @Override
    public void onClick(View view) {
        if (owner.updateUserActivity != null) {
            Intent intent = new Intent(view.getContext(), LocationSelectorActivity.class);
            intent.putExtra("COUNTRY_CODE", AppState.instance.cache.countryCode);
            // Request code 7 routes the picked location back to this activity's result handler
            // rather than to the fragment.
            owner.updateUserActivity.startActivityForResult(intent, 7);
        }
    }

}
