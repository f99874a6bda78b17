/*
 * Inflates the filter settings screen and fills each control from the cached user settings in
 * AppState, then hooks the controls to two shared listeners. One listener serves dialog and list
 * controls, the other serves checkboxes, and each control carries a key string such as
 * "checkbox_…", "seekbar_…" or "list_…" that names its setting. The "only my country" checkbox is
 * not stored directly: it is worked out from ALLOWED_COUNTRIES. applyEnabledState then greys out
 * or re-enables the allow and block country labels, and it relies on bindViews having set those
 * label fields first.
 */
package app.account.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.api.mapper.AppState;
import app.broadcast.ui.CountryFilter;
import app.model.FilterOption;
import app.model.GenderOptions;
import app.support.CrashReporter;
import app.support.StringUtils;

import com.erra.dating.app.R;
import com.mobile.eris.custom.LabelWithCheckBox;
import com.mobile.eris.custom.SeekBarRangeSelector;
import com.mobile.eris.custom.TextWithLabel;
import com.mobile.eris.profile.UpdateUserFragment;

import java.util.List;

public class FilterFragment extends UpdateUserFragment {
    /**
     * Stay null until bindViews runs; applyEnabledState checks for null and does nothing in that
     * case.
     */
    public TextWithLabel allowCountriesLabel;
    public TextWithLabel blockCountriesLabel;
    /**
     * Unlike the other checkboxes, these two are kept as fields, so they can still be reached
     * after binding.
     */
    public LabelWithCheckBox onlyVerifiedBox;
    public LabelWithCheckBox onlyVipBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If inflation or binding throws, the error is reported and the fragment returns whatever
        // view was made before the failure, which may be null.
        View view = null;
        try {
            view = inflater.inflate(R.layout.update_user_filter_fragment, container, false);
            bindViews(view);
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
        return view;
    }

    public final void bindViews(View view) {
        // With no cached state, nothing is bound and the country label fields stay null, so
        // applyEnabledState has no effect afterwards.
        if (AppState.instance.cache == null) return;

        String key;
        String value;
        Boolean selectedItem;
        // One instance of each listener serves every control. A change is matched to its setting
        // by the key string set on each control.
        final SettingsInputListener clickListener = new SettingsInputListener(this);
        final SettingCheckListener checkListener = new SettingCheckListener(this);

        LabelWithCheckBox blockStrangers = (LabelWithCheckBox) view.findViewById(R.id.filter_block_allpeople);
        key = StringUtils.getString(R.string.filter_block_allpeople);
        value = getUserSettingValue(AppState.instance.cache.userSettings, "BLOCK_ALL_EXCEPT_CONTACTS");
        // Only the exact string "true" checks the box; null, a missing setting or any other text
        // leaves it unchecked.
        selectedItem = "true".equals(value);
        blockStrangers.setText(key);
        blockStrangers.setChecked(selectedItem);
        // The checkbox listener gets this key back when the box is toggled, so the key must stay
        // unique among the checkboxes.
        blockStrangers.key = "checkbox_BLOCK_ALL_EXCEPT_CONTACTS";
        blockStrangers.setResultListener(checkListener);

        //gender
        String gender = getUserSettingValue(AppState.instance.cache.userSettings, "BLOCKED_SEX");
        // Checked when BLOCKED_SEX is "F" or "M". Any other value, including null, leaves the box
        // unchecked.
        Boolean selected = "F".equals(gender) || "M".equals(gender);

        LabelWithCheckBox blockSex = (LabelWithCheckBox) view.findViewById(R.id.filter_block_opposite_sex);
        key = StringUtils.getString(R.string.filter_block_same_sex);
        blockSex.setText(key);
        blockSex.setChecked(selected);
        blockSex.key = "checkbox_BLOCKED_SEX";
        blockSex.setResultListener(checkListener);

        // block without photo
        LabelWithCheckBox photoBox = (LabelWithCheckBox) view.findViewById(R.id.filter_block_without_photo);
        key = StringUtils.getString(R.string.filter_block_without_photo);
        value = getUserSettingValue(AppState.instance.cache.userSettings, "BLOCKED_WITHOUT_PHOTO");
        selectedItem = "true".equals(value);
        photoBox.setText(key);
        photoBox.setChecked(selectedItem);
        photoBox.key = "checkbox_BLOCKED_WITHOUT_PHOTO";
        photoBox.setResultListener(checkListener);

        // only verified
        onlyVerifiedBox = (LabelWithCheckBox) view.findViewById(R.id.filter_only_verified_people);
        key = StringUtils.getString(R.string.filter_only_verified_people);
        value = getUserSettingValue(AppState.instance.cache.userSettings, "ONLY_VERIFIED_PEOPLE");
        selectedItem = "true".equals(value);
        onlyVerifiedBox.setText(key);
        onlyVerifiedBox.setChecked(selectedItem);
        onlyVerifiedBox.key = "checkbox_ONLY_VERIFIED_PEOPLE";
        onlyVerifiedBox.setResultListener(checkListener);

        // only vip
        onlyVipBox = (LabelWithCheckBox) view.findViewById(R.id.filter_only_vip_people);
        key = StringUtils.getString(R.string.filter_only_vip_people);
        value = getUserSettingValue(AppState.instance.cache.userSettings, "ONLY_VIP_MEMBERS");
        selectedItem = "true".equals(value);
        onlyVipBox.setText(key);
        onlyVipBox.setChecked(selectedItem);
        onlyVipBox.key = "checkbox_ONLY_VIP_MEMBERS";
        onlyVipBox.setResultListener(checkListener);

        // allowedAgeRange
        SeekBarRangeSelector ageRange = (SeekBarRangeSelector) view.findViewById(R.id.filter_accept_agerange);
        key = StringUtils.getString(R.string.filter_accept_agerange);
        value = getUserSettingValue(AppState.instance.cache.userSettings, "ALLOWED_AGES");
        // The raw setting string is passed on unparsed, so it may be null when ALLOWED_AGES was
        // never set.
        ageRange.setLabelAndValue(key, value);
        ageRange.bindDialogClick("seekbar_ALLOWED_AGES", clickListener);

        // distance
        SeekBarRangeSelector distanceBox = (SeekBarRangeSelector) view.findViewById(R.id.filter_allow_distance);
        key = StringUtils.getString(R.string.filter_allow_distance) + " (km)";
        // The distance is read from a separate cache field, not from userSettings like the other
        // controls.
        value = StringUtils.toStringValue(AppState.instance.cache.distance);
        distanceBox.setLabelAndValue(key, value);
        distanceBox.bindDialogClick("seekbar_distance", clickListener);

        // only mycountry
        String allowedCountries = getUserSettingValue(AppState.instance.cache.userSettings, "ALLOWED_COUNTRIES");
        Boolean onlyMyCountry = false;
        // Example: ALLOWED_COUNTRIES "X", where the option named "X" has a code equal to
        // cache.countryCode, gives a checked box. "X,Y" splits into two entries and leaves the box
        // unchecked, and so does a null setting.
        if (allowedCountries != null) {
            String[] cc = allowedCountries.split(",");
            if (cc.length == 1) {
                String countryCodeName = cc[0].trim();
                // The setting stores option names, so the name has to be matched against the
                // option list to get a code for comparison.
                List<FilterOption> countries = GenderOptions.getOptionsCopy(GenderOptions.KIND_25);

                String cCode = null;
                if (countries != null && countryCodeName != null) {
                    for (FilterOption filterOption : countries) {
                        // The first option whose name matches exactly (after trimming) gives the
                        // code. If none matches, cCode stays null and the box stays unchecked.
                        if (countryCodeName.equals(filterOption.name)) {
                            cCode = filterOption.code;
                            break;
                        }
                    }
                }
                if (cCode != null && cCode.equals(AppState.instance.cache.countryCode)) {
                    onlyMyCountry = true;
                }
            }
        }

        LabelWithCheckBox mycountryBox = (LabelWithCheckBox) view.findViewById(R.id.filter_only_mycountry);
        key = StringUtils.getString(R.string.filter_only_mycountry);
        mycountryBox.setText(key);
        mycountryBox.setChecked(onlyMyCountry);
        mycountryBox.key = "checkbox_ONLY_MY_COUNTRY";
        mycountryBox.setResultListener(checkListener);

        // allowCountries
        allowCountriesLabel = (TextWithLabel) view.findViewById(R.id.filter_allow_countries);
        key = StringUtils.getString(R.string.filter_allow_countries);
        // The choices offered and the text shown are both built from the same ALLOWED_COUNTRIES
        // string read above.
        List<FilterOption> choiceList = CountryFilter.instance.getFilteredCountries(false, allowedCountries);
        TextWithLabel allowLabel = allowCountriesLabel.setSelectionList(choiceList);
        // getLabelFromKeyList turns the comma-separated setting into display text, using the full
        // country option list.
        String userConf = getLabelFromKeyList(GenderOptions.getOptionsCopy(GenderOptions.KIND_25), allowedCountries);
        allowLabel.setValues(key, userConf).registerOnclickListener("list_ALLOWED_COUNTRIES", clickListener);

        // blockCountries
        String blockedCountries = getUserSettingValue(AppState.instance.cache.userSettings, "BLOCKED_COUNTRIES");

        blockCountriesLabel = (TextWithLabel) view.findViewById(R.id.filter_block_countries);
        key = StringUtils.getString(R.string.filter_block_countries);
        // Mirrors the allow-countries binding, but uses the BLOCKED_COUNTRIES setting and the
        // "list_BLOCKED_COUNTRIES" key.
        List<FilterOption> countryBlockList = CountryFilter.instance.getFilteredCountries(false, blockedCountries);
        TextWithLabel blockLabel = blockCountriesLabel.setSelectionList(countryBlockList);
        String userBlockConf = getLabelFromKeyList(GenderOptions.getOptionsCopy(GenderOptions.KIND_25), blockedCountries);
        blockLabel.setValues(key, userBlockConf).registerOnclickListener("list_BLOCKED_COUNTRIES", clickListener);

        // Passing false for clearSelections keeps the texts just bound when the country lock is
        // off.
        applyEnabledState(onlyMyCountry, false);
    }

    /**
     * When onlyMyCountry is true, both country labels are disabled and tinted, the allow label
     * shows the cached country name and the block label is emptied. When it is false, both are
     * re-enabled with a transparent background, and their texts are cleared only if
     * clearSelections is true.
     */
    public final void applyEnabledState(boolean onlyMyCountry, boolean clearSelections) {
        if (allowCountriesLabel == null || blockCountriesLabel == null) {
            return;
        }

        allowCountriesLabel.setEnabled(!onlyMyCountry);
        blockCountriesLabel.setEnabled(!onlyMyCountry);

        if (onlyMyCountry) {
            // Only the label text changes here; the stored settings are left as they are.
            allowCountriesLabel.getTextView().setText(AppState.instance.cache.country);
            blockCountriesLabel.getTextView().setText("");
            // Both labels take the colour from allowCountriesLabel's resources, which gives the
            // same colour because they share one screen.
            allowCountriesLabel.setBackgroundColor(allowCountriesLabel.getResources().getColor(R.color.searchResultsBg));
            blockCountriesLabel.setBackgroundColor(allowCountriesLabel.getResources().getColor(R.color.searchResultsBg));
        } else {
            // A colour of 0 is fully transparent ARGB, which removes the tint set by the other
            // branch.
            allowCountriesLabel.setBackgroundColor(0);
            blockCountriesLabel.setBackgroundColor(0);
            if (clearSelections) {
                allowCountriesLabel.getTextView().setText("");
                blockCountriesLabel.getTextView().setText("");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
