/*
 * Click handler for the profile-edit fragment that shows the age-change message as a toast through
 * the fragment's activity, and does nothing while that activity is null.
 */
package app.account.ui;

import android.view.View;

import com.erra.dating.app.R;

import app.support.StringUtils;

public class AgeChangeClickListener implements View.OnClickListener {

    public final ProfileEditFragment owner;

    public AgeChangeClickListener(ProfileEditFragment profileEdit) {
        this.owner = profileEdit;
    }

    @Override
    public void onClick(View view) {
        if (owner.updateUserActivity != null)
            owner.updateUserActivity.showToast(StringUtils.getString(R.string.profile_age_change_msg));
    }

}
