/*
 * Turns a checkbox toggle on the filter screen into saved settings through
 * FilterFragment.updateUserData. The only-verified filter cannot be turned on unless the cached
 * pronouns value is "VE". In that case the box is unticked and a photo verification prompt is
 * shown. The only-my-country filter is stored as allowed and blocked country lists, not under its
 * own key. Any key without special handling is saved as "true" or "false".
 */
package app.account.ui;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;
import com.mobile.eris.custom.LabelWithCheckBox;

import app.api.mapper.ActivityStack;
import app.api.mapper.AppState;
import app.base.ui.BaseActivity;
import app.model.FilterOption;
import app.model.GenderOptions;
import app.notification.AppPromptDialogs;
import app.notification.DismissSecondaryListener;
import app.notification.PhotoValidatorClickListener;
import app.support.CrashReporter;
import app.support.StringUtils;

import java.util.List;

/**
 * Saves a filter checkbox change. Three keys need special handling: only-verified,
 * only-my-country and the blocked sex.
 */
public class SettingCheckListener implements LabelWithCheckBox.CheckedResultListener {

    public final FilterFragment settings;

    public SettingCheckListener(FilterFragment settings) {
        this.settings = settings;
    }

    @Override
    public boolean onResult(String key, boolean isChecked) {
        // Keys arrive in their UI form and are mapped back to the stored setting name first.
        String rawKey = settings.geyKeyFromType(key);
        if ("ONLY_VERIFIED_PEOPLE".equals(rawKey) && isChecked && !"VE".equals(AppState.instance.cache.pronouns)) {
            // The box is unticked in code and false is returned. This is the only path that
            // returns false, and it saves nothing.
            if (settings.onlyVerifiedBox != null) settings.onlyVerifiedBox.setChecked(false);
            // Offer photo verification instead of enabling the filter
            AppPromptDialogs prompts = AppPromptDialogs.instance;
            try {
                BaseActivity appView = ActivityStack.instance.getCurrentActivity();
                if (appView != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(appView, R.style.RoundedDialog);
                    builder.setPositiveButton(StringUtils.getString(R.string.general_yes), new PhotoValidatorClickListener(prompts, appView))
                            .setNegativeButton(StringUtils.getString(R.string.general_later), new DismissSecondaryListener(prompts));
                    // The dialog is kept in prompts.spareDialog, and it is only shown while the
                    // activity is not finishing.
                    prompts.spareDialog = builder.setTitle(StringUtils.getString(R.string.verify_photo_dialog_title))
                            .setMessage(StringUtils.getString(R.string.verify_photo_dialog_msg)).create();
                    if (!appView.isFinishing()) {
                        prompts.spareDialog.show();
                    }
                }
            } catch (Throwable t) {
                CrashReporter.instance.report(t, true);
            }
            return false;
        } else if ("ONLY_MY_COUNTRY".equals(rawKey)) {
            // Update allowed and blocked country options
            String myCountryCode = AppState.instance.cache.countryCode;
            // The member's country name is found by the cached country code in the option list.
            // With no code or no match, nothing is saved and true is still returned.
            List<FilterOption> countries = GenderOptions.getOptionsCopy(GenderOptions.KIND_25);
            String myCountry = null;
            if (countries != null && myCountryCode != null) {
                for (FilterOption option : countries) {
                    if (myCountryCode.equals(option.code)) {
                        myCountry = option.name;
                        break;
                    }
                }
            }
            if (myCountry != null) {
                // Ticked allows only the member's country, and unticked clears the allowed list.
                // In both cases the blocked list is emptied and applyEnabledState is called with
                // the new state.
                String allowedValue = isChecked ? myCountry : "";
                settings.updateUserData("setting", "ALLOWED_COUNTRIES", allowedValue, null);
                settings.updateUserData("setting", "BLOCKED_COUNTRIES", "", null);
                settings.applyEnabledState(isChecked, true);
            }
        } else if ("BLOCKED_SEX".equals(rawKey)) {
            // The blocked sex is stored as a sex code: the member's own when ticked, none when not.
            settings.updateUserData("setting", rawKey, isChecked ? AppState.instance.cache.sex : "", null);
        } else {
            // Every other key is saved as the text "true" or "false".
            settings.updateUserData("setting", rawKey, String.valueOf(isChecked), null);
        }
        return true;
    }
}
