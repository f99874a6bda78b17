/*
 * Shows the search-criteria screen and writes each change straight into
 * AppState.instance.cache.subscriptionInfo, the shared SearchParams object. onCreate reads the
 * searchType extra, wires the toolbar and OK buttons, then calls populateFilters, which binds each
 * field, range selector and checkbox to the current criteria and registers listeners that map view
 * keys onto SearchParams fields. Requests go through mainActivity.appManager.requestHelper by
 * number: 19 saves the criteria, 18 loads a country's cities and 64 resets them. onPreExecute
 * builds each URL and onPostExecute handles the replies. A picked location returns through
 * onActivityResult with code 7.
 */
package com.mobile.eris.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.erra.dating.app.R;
import com.mobile.eris.custom.InputDialog;
import com.mobile.eris.custom.LabelWithCheckBox;
import com.mobile.eris.custom.SeekBarRangeSelector;
import com.mobile.eris.custom.TextWithLabel;

import app.base.ui.BaseActivity;
import app.base.ui.SearchSettingsApplyListener;
import app.base.ui.SearchSettingsClearListener;
import app.base.ui.SearchSettingsLocationListener;
import app.api.mapper.AppState;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;
import app.model.GenderOptions;
import app.model.SearchParams;
import app.model.FilterOption;
import app.model.ServerResult;
import app.account.ui.MainPagerInitializer;
import app.account.ui.SearchTask;
import app.network.RequestListener;
import app.travel.TravelTabsController;
import app.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchSettingsActivity extends BaseActivity implements RequestListener {
    public static final int DEFAULT_INDEX = 0;
    /**
     * Rebuilt from scratch on each populateFilters call, so a second call after a reset does not
     * append duplicate keys.
     */
    public List<String> filterKeys;
    /**
     * Taken from SessionManager in onCreate; every request this screen sends goes through its
     * appManager.requestHelper, so it must be set before populateFilters or any listener runs.
     */
    public MainActivity mainActivity;
    /**
     * Kept so applyLocationSelection can update the shown location text; it stays null until
     * populateFilters has bound it, which is why that method checks for null.
     */
    public TextWithLabel locationField;
    /**
     * Copied from the searchType intent extra; the OK listener acts only on "search", "travel" or
     * "photoStack", so null or any other value leaves the screen open.
     */
    public String searchType;

    /**
     * Binds every search field to the current subscriptionInfo and registers the listeners that
     * write changes back. It runs from onCreate and again after a successful reset, so each call
     * reads subscriptionInfo afresh; searchParams here and searchParams2 below both refer to the
     * object current at call time.
     */
    public final void populateFilters() {
        SearchParams searchParams = AppState.instance.cache.subscriptionInfo;

        filterKeys = new ArrayList<>();
        filterKeys.add("selectedLanguages");
        filterKeys.add("annualIncomeType");
        filterKeys.add("appearanceType");
        filterKeys.add("bestFeatureType");
        filterKeys.add("bodyArtType");
        filterKeys.add("bodyType");
        filterKeys.add("educationType");
        filterKeys.add("ethnicityType");
        filterKeys.add("eyeColorType");
        filterKeys.add("eyeWearType");
        filterKeys.add("hairColorType");
        filterKeys.add("relationshipType");
        filterKeys.add("religionType");
        filterKeys.add("relocationType");
        filterKeys.add("selectedSeekingRelationships");
        filterKeys.add("starSignType");
        filterKeys.add("smokingType");
        filterKeys.add("drinkingType");
        filterKeys.add("occupationType");
        filterKeys.add("livingType");
        filterKeys.add("languageType");
        filterKeys.add("seekingRelationshipType");

        final SearchSettingsActivity self = this;

        // Shared by all dialog-backed fields: the key given to registerOnclickListener or
        // bindDialogClick picks which SearchParams field receives the result. Each branch stores
        // into the field named in it, which need not match the key's wording; for example
        // combo_sex writes countryId.
        final InputDialog.InputResultListener inputResultListener = new InputDialog.InputResultListener() {
            @Override
            public boolean onResult(String key, String value, List<FilterOption> options) {
                try {
                    // For example, options named "M" and "F" with "F" selected give "F"; a null
                    // list or one with nothing selected gives the raw value.
                    String val = getSelectedOptionValue(options, value);
                    boolean reloadSearchSettings = true;

                    if ("combo_sex".equals(key)) {
                        AppState.instance.cache.subscriptionInfo.countryId = val;
                    } else if ("combo_country".equals(key)) {
                        AppState.instance.cache.subscriptionInfo.regionId = val;
                        // Resetting cityId to "-1" drops a city chosen for the previous country
                        // before the new country's cities are requested.
                        AppState.instance.cache.subscriptionInfo.cityId =  "-1";
                        // Starts request 18 only for a non-null value other than "-1".
                        loadLocations(val);
                    } else if ("combo_city".equals(key)) {
                        AppState.instance.cache.subscriptionInfo.cityId = val;
                    } else if ("seekbar_between_ages".equals(key)) {
                        // Range values arrive as "low - high"; e.g. "18 - 35" splits on the dash
                        // into "18 " and " 35", which trim and parse to 18 and 35. A value without
                        // a dash or with non-numbers throws, is reported below and makes the
                        // method return false.
                        String[] valParts = value.split("-");

                        AppState.instance.cache.subscriptionInfo.pageIndex = Integer.parseInt(valParts[0].trim());
                        AppState.instance.cache.subscriptionInfo.pageSize = Integer.parseInt(valParts[1].trim());
                    } else if ("seekbar_between_heights".equals(key)) {
                        String[] valParts = value.split("-");

                        AppState.instance.cache.subscriptionInfo.minAge = Integer.parseInt(valParts[0].trim());
                        AppState.instance.cache.subscriptionInfo.maxAge = Integer.parseInt(valParts[1].trim());
                    } else if ("seekbar_between_weights".equals(key)) {
                        String[] valParts = value.split("-");

                        AppState.instance.cache.subscriptionInfo.minHeight = Integer.parseInt(valParts[0].trim());
                        AppState.instance.cache.subscriptionInfo.maxHeight = Integer.parseInt(valParts[1].trim());
                    } else if ("combo_relationship_status".equals(key)) {
                        AppState.instance.cache.subscriptionInfo.educationId = val;
                    }  else if ("combo_orientation".equals(key)) {
                        AppState.instance.cache.subscriptionInfo.incomeId = val;
                    }  else if ("combo_online_status".equals(key)) {
                        AppState.instance.cache.subscriptionInfo.religionId = val;
                    } else if ("text_keyword".equals(key)) {
                        AppState.instance.cache.subscriptionInfo.keyword = val;
                        // Keyword edits only update the cached field; no save request is sent for
                        // them.
                        reloadSearchSettings = false;
                    }

                    if (reloadSearchSettings) {
                        // Every other key, including one that matched no branch, sends save
                        // request 19 after the field is stored.
                        self.mainActivity.appManager.requestHelper.executeTask(self, 19, false);
                    }

                    return true;
                } catch (Throwable ex) {
                    // Any failure while storing, including a parse error on a range, is reported
                    // and the method returns false instead of true.
                    CrashReporter.report(ex, true);
                }

                return false;
            }
        };

        // Maps each checkbox key onto a boolean SearchParams field by branch rather than by the
        // key's wording (checkbox_has_photo sets onlineOnly). Any toggle, even of an unknown key,
        // sends save request 19.
        LabelWithCheckBox.CheckedResultListener checkListener = new LabelWithCheckBox.CheckedResultListener() {
            @Override
            public boolean onResult(String key, boolean isChecked) {
                try {
                    if ("checkbox_has_photo".equals(key)) {
                        AppState.instance.cache.subscriptionInfo.onlineOnly = isChecked;
                    } else if ("checkbox_show_only_new".equals(key)) {
                        AppState.instance.cache.subscriptionInfo.recentOnly = isChecked;
                    } else if ("checkbox_has_video".equals(key)) {
                        AppState.instance.cache.subscriptionInfo.photoOnly = isChecked;
                    } else if ("checkbox_has_travel_offer".equals(key)) {
                        AppState.instance.cache.subscriptionInfo.verifiedOnly = isChecked;
                    } else if ("checkbox_seeking_travel".equals(key)) {
                        AppState.instance.cache.subscriptionInfo.hasVideo = isChecked;
                    } else if ("checkbox_show_deleted_profiles".equals(key)) {
                        AppState.instance.cache.subscriptionInfo.withDetails = isChecked;
                    }

                    self.mainActivity.appManager.requestHelper.executeTask(self, 19, true);

                    return true;
                } catch (Throwable ex) {
                    CrashReporter.report(ex, true);
                }

                return false;
            }
        };

        getApplicationContext();

        // Initialises the shared option tables before the KIND_501 list below is stored and before
        // any getOptionsCopy or findValue lookup.
        GenderOptions.initOptions();

        getApplicationContext();

        SearchParams searchParams2 = AppState.instance.cache.subscriptionInfo;
        List<FilterOption> filterOptions = new ArrayList<>();
        // Builds three options whose names are compared with religionId: "-1" with empty text, "1"
        // for online and "0" for offline. Only the option whose name equals religionId is marked
        // selected; with any other value none is.
        FilterOption emptyOption = new FilterOption();
        emptyOption.name = "-1";
        emptyOption.description = "";
        emptyOption.selected = searchParams2.religionId.equals("-1");
        emptyOption.optionId = 0;
        FilterOption onlineOption = new FilterOption();
        onlineOption.name = "1";
        onlineOption.description = StringUtils.getString(R.string.search_online);
        onlineOption.selected = searchParams2.religionId.equals(onlineOption.name);
        onlineOption.optionId = 1;
        FilterOption offlineOption = new FilterOption();
        offlineOption.name = "0";
        offlineOption.description = StringUtils.getString(R.string.search_offline);
        offlineOption.selected = searchParams2.religionId.equals(offlineOption.name);
        offlineOption.optionId = 2;

        filterOptions.add(emptyOption);
        filterOptions.add(onlineOption);
        filterOptions.add(offlineOption);

        // Stored under KIND_501 so later lookups of that kind see these three options with their
        // current selection.
        GenderOptions.putOptions(GenderOptions.KIND_501, filterOptions);

        List<FilterOption> genderFilters = GenderOptions.getOptionsCopy(GenderOptions.KIND_500);

        // Marks only the option whose name equals countryId as selected and clears the rest; an
        // option with a null name is always cleared.
        for (FilterOption genderFilter: genderFilters) {
            if (genderFilter.name != null && genderFilter.name.equals(searchParams.countryId)) {
                genderFilter.selected = true;
            } else {
                genderFilter.selected = false;
            }
        }

        ((TextWithLabel)findViewById(R.id.search_iam_looking_for))
                .setSelectionList(genderFilters)
                .setValues(
                    StringUtils.getString(R.string.search_iam_looking_for),
                    GenderOptions.findValue(GenderOptions.KIND_500, searchParams.countryId, false)
                ).registerOnclickListener("combo_sex", inputResultListener);


        // An empty location is replaced in subscriptionInfo itself, not just on screen, so the
        // all-countries label stays in the shared criteria.
        if(StringUtils.isEmpty(AppState.instance.cache.subscriptionInfo.location)) {
            AppState.instance.cache.subscriptionInfo.location = StringUtils.getString(R.string.location_all_countries);
        }

        locationField = ((TextWithLabel) findViewById(R.id.search_location))
                .setValues(StringUtils.getString(R.string.location_title), AppState.instance.cache.subscriptionInfo.location);

        // Opens a dialog offering up to three location sources; each option's listener is given
        // this activity and the dialog.
        locationField.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    AlertDialog.Builder locationConfirm = new AlertDialog.Builder(SearchSettingsActivity.this, R.style.RoundedDialog);
                    final View locationConfirmLayout = getViewFromLayout(R.layout.location_selector_dialog, null);
                    final TextView useMyCity = locationConfirmLayout.findViewById(R.id.location_selector_city);
                    final TextView useMyCountry = locationConfirmLayout.findViewById(R.id.location_selector_country);
                    final TextView useAnotherLocation = locationConfirmLayout.findViewById(R.id.location_selector_anotherlocation);
                    locationConfirm.setView(locationConfirmLayout);
                    final AlertDialog locationAlertDialog = locationConfirm.create();

                    // The dialog is shown only while the activity is not finishing; the options
                    // below are still configured either way.
                    if (!SearchSettingsActivity.this.isFinishing()) {
                        locationAlertDialog.show();
                    }

                    // The city choice needs both region and city, and shows the city as its text. The
                    // country choice below needs the country and its code.
                    if (StringUtils.isEmpty(AppState.instance.cache.region) || StringUtils.isEmpty(AppState.instance.cache.city)) {
                        useMyCity.setVisibility(View.GONE);
                    } else {
                        useMyCity.setText(AppState.instance.cache.city);
                        useMyCity.setOnClickListener(new SearchSettingsApplyListener(SearchSettingsActivity.this, locationAlertDialog));
                    }

                    if (StringUtils.isEmpty(AppState.instance.cache.country) || StringUtils.isEmpty(AppState.instance.cache.countryCode)) {
                        useMyCountry.setVisibility(View.GONE);
                    } else {
                        useMyCountry.setText(AppState.instance.cache.country);
                        useMyCountry.setOnClickListener(new SearchSettingsClearListener(SearchSettingsActivity.this, locationAlertDialog));
                    }

                    // Another location is always offered, even when both options above are hidden.
                    useAnotherLocation.setOnClickListener(new SearchSettingsLocationListener(SearchSettingsActivity.this, locationAlertDialog));
                } catch (Throwable ex) {
                    CrashReporter.report(ex, true);
                }
            }

        });

        // The keyword is cleared in the shared criteria each time the filters are bound, so the
        // keyword field always opens empty.
        searchParams.keyword = null;

        ((TextWithLabel)findViewById(R.id.search_keyword))
                .setValues(
                    StringUtils.getString(R.string.search_keyword),
                    searchParams.keyword
                )
                .registerOnclickListener(
                    "text_keyword",
                    inputResultListener
                );

        ((TextWithLabel)findViewById(R.id.search_orientation))
                .setSelectionList(GenderOptions.getOptionsCopy(GenderOptions.KIND_16))
                .setValues(
                    StringUtils.getString(R.string.profile_orientationtype_label),
                    GenderOptions.findValue(GenderOptions.KIND_16, searchParams.incomeId, false)
                )
                .registerOnclickListener(
                    "combo_orientation",
                    inputResultListener
                );

        // Shown as "pageIndex - pageSize", the same "low - high" form the listener parses back; a
        // pageIndex of -1 gives null. E.g. 18 and 35 show as "18 - 35".
        String agePageRange = AppState.instance.cache.subscriptionInfo.pageIndex != -1
                ? AppState.instance.cache.subscriptionInfo.pageIndex + " - " + AppState.instance.cache.subscriptionInfo.pageSize
                : null;

        SeekBarRangeSelector ageRangeSelector = ((SeekBarRangeSelector)findViewById(R.id.search_between_ages));

        ageRangeSelector.setLabelAndValue(
                StringUtils.getString(R.string.search_between_ages),
                agePageRange
        );

        ageRangeSelector.bindDialogClick(
                "seekbar_between_ages",
                inputResultListener
        );

        // Same pattern using minAge and maxAge, which the seekbar_between_heights branch writes.
        String heightRangeValue = AppState.instance.cache.subscriptionInfo.minAge != -1
                ? AppState.instance.cache.subscriptionInfo.minAge + " - " + AppState.instance.cache.subscriptionInfo.maxAge
                : null;

        SeekBarRangeSelector heightRangeSelector = ((SeekBarRangeSelector)findViewById(R.id.search_between_heights));

        heightRangeSelector.setLabelAndValue(
                StringUtils.getString(R.string.search_between_heights),
                heightRangeValue
        );

        heightRangeSelector.bindDialogClick(
                "seekbar_between_heights",
                inputResultListener
        );

        // Same pattern using minHeight and maxHeight, which the seekbar_between_weights branch
        // writes.
        String weightRangeValue = AppState.instance.cache.subscriptionInfo.minHeight != -1
                ? AppState.instance.cache.subscriptionInfo.minHeight + " - " + AppState.instance.cache.subscriptionInfo.maxHeight
                : null;

        SeekBarRangeSelector weightRangeSelector = ((SeekBarRangeSelector)findViewById(R.id.search_between_weights));

        weightRangeSelector.setLabelAndValue(
                StringUtils.getString(R.string.search_between_weights),
                weightRangeValue
        );

        weightRangeSelector.bindDialogClick(
                "seekbar_between_weights",
                inputResultListener
        );

        // Each checkbox starts from the boolean its key maps to in checkListener, so the initial
        // state matches what a toggle would write.
        LabelWithCheckBox haveAPhotoCheck = findViewById(R.id.search_has_photo);
        haveAPhotoCheck
                .bindKeyed("checkbox_has_photo", StringUtils.getString(R.string.search_has_photo),
                        AppState.instance.cache.subscriptionInfo.onlineOnly)
                .setResultListener(checkListener)
        ;

        LabelWithCheckBox showOnlyNew = findViewById(R.id.search_show_only_new);
        showOnlyNew.bindKeyed("checkbox_show_only_new", StringUtils.getString(R.string.search_show_only_new),
                        AppState.instance.cache.subscriptionInfo.recentOnly)
                .setResultListener(checkListener)
        ;
    }

    /**
     * Handles request code 7 only and ignores a null Intent; a null extras Bundle throws inside
     * the try and is only reported.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 7 && data != null) {
            try {
                // Missing extras default to -1 for locId, "" for regionCode and city, and "-1" for
                // countryCode.
                Long locId = data.getExtras().getLong("locId", -1L);
                String cc = data.getExtras().getString("regionCode", "");
                String cid = data.getExtras().getString("countryCode", "-1");
                String city = data.getExtras().getString("city", "");

                // Applied when the countryCode extra is null, equals the user's own countryCode,
                // or the user isMale; otherwise nothing changes and a toast names the user's own
                // country from the KIND_25 table.
                if (cid == null || cid.equals(AppState.instance.cache.countryCode) || AppState.instance.cache.isMale()) {
                    // Argument order: the regionCode extra fills the countryCode parameter and the
                    // countryCode extra fills the regionCode parameter.
                    applyLocationSelection(locId, cc, city, cid);
                } else {
                    showToast(StringUtils.getString(
                        R.string.account_vip_required_search_country,
                        GenderOptions.findValue(GenderOptions.KIND_25, AppState.instance.cache.countryCode, true)
                    ));
                }
            } catch (Throwable ex) {
                CrashReporter.report(ex, true);
            }
        }
    }

    /**
     * Builds the location label, stores the selection, sends save request 19 and updates
     * locationField. The label joins the KIND_25 name for regionCode and city with ", " when both
     * are non-empty: lookup L and city C give "L, C", L alone gives "L", C alone gives "C", and
     * neither gives the all-countries string.
     */
    public final void applyLocationSelection(Long locId, String countryCode, String city, String regionCode) {
        try {
            String userLocation = GenderOptions.findValue(GenderOptions.KIND_25, regionCode, true);

            if (!StringUtils.isEmpty(userLocation)) {
                if (!StringUtils.isEmpty(city)) {
                    city = userLocation + ", " + city;
                } else {
                    city = userLocation;
                }
            }

            if(StringUtils.isEmpty(city)) {
                city = StringUtils.getString(R.string.location_all_countries);
            }

            // regionCode goes to regionId, countryCode to nickname, locId to userId and the
            // composed label to location.
            AppState.instance.cache.subscriptionInfo.regionId = regionCode;
            AppState.instance.cache.subscriptionInfo.nickname = countryCode;
            AppState.instance.cache.subscriptionInfo.userId = locId;
            AppState.instance.cache.subscriptionInfo.location = city;

            this.mainActivity.appManager.requestHelper.executeTask(this, 19, true);

            // locationField is null when populateFilters has not run, e.g. if onCreate failed
            // before reaching it.
            if(locationField != null) {
                locationField.getTextView().setText(city);
            }
        } catch (Exception ex) {
            CrashReporter.report(ex, true);
        }
    }

    /**
     * Nothing is requested for a null country or the "-1" placeholder; otherwise request 18
     * carries the country and a null second parameter.
     */
    private void loadLocations(String countryCode) {
        if (countryCode != null && !"-1".equals(countryCode)) {
            this.mainActivity.appManager.requestHelper.executeTask(this, 18, true, countryCode, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_settings);
        this.mainActivity = SessionManager.getInstance().activity;

        try {
            // searchType stays null when the Intent has no extras or an empty Bundle.
            if( getIntent().getExtras() != null && !getIntent().getExtras().isEmpty()) {
                searchType = getIntent().getExtras().getString("searchType");
            }

            Toolbar toolbar = (Toolbar) findViewById(R.id.searchToolbar);
            toolbar.setTitle(StringUtils.getString(R.string.search_settings));
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            // For "search" and "travel" the screen finishes and the matching pager on the
            // session's main activity is rebuilt; for "photoStack" it returns RESULT_OK with
            // searchResult "ok" to the caller before finishing.
            View.OnClickListener okClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if ("search".equals(searchType)) {
                            finish();
                            MainPagerInitializer.instance.setupMainPager(SessionManager.getInstance().activity, false);
                        }

                        if ("travel".equals(searchType)) {
                            finish();
                            TravelTabsController.instance.setupPager(SessionManager.getInstance().activity, false);
                        }

                        if ("photoStack".equals(searchType)) {
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("searchResult", "ok");
                            setResult(Activity.RESULT_OK, returnIntent);
                            finish();
                        }
                    } catch (Throwable ex) {
                        CrashReporter.report(ex, true);
                    }
                }
            };

            ((ImageView) findViewById(R.id.search_toolbar_okay_icon)).setOnClickListener(okClickListener);
            // The toolbar icon and the search_ok view share one listener, so both behave
            // identically.
            findViewById(R.id.search_ok).setOnClickListener(okClickListener);

            // Runs last, so the toolbar and OK buttons are wired even if binding the filters
            // fails; a failure anywhere here is reported and the screen stays open.
            populateFilters();
        } catch (Throwable ex) {
            CrashReporter.report(ex, true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen, action_delete sends reset request 64 whose reply rebinds the
        // filters, and action_go_to_filter opens UpdateUserActivity with activeTabIndex 3. In
        // every case the superclass result is returned.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        } else if (item.getItemId() == R.id.action_delete) {
            try {
                MainActivity mainActivity = SessionManager.getInstance().activity;
                mainActivity.appManager.requestHelper.executeTask(this, 64, true);
            } catch (Throwable ex) {
                CrashReporter.report(ex, true);
            }
        } else if (item.getItemId() == R.id.action_go_to_filter) {
            try {
                Intent intent = new Intent(this, UpdateUserActivity.class);
                intent.putExtra("activeTabIndex", 3);
                startActivity(intent);
            } catch (Throwable ex) {
                CrashReporter.report(ex, true);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the name of the first selected option, falling back to defaultValue for a null list
     * or when none is selected.
     */
    private String getSelectedOptionValue(List<FilterOption> options, String defaultValue) {
        String value = defaultValue;

        if (options != null) {
            for (FilterOption filterOption : options) {
                if (filterOption.selected) {
                    value = filterOption.name;
                    break;
                }
            }
        }

        return value;
    }

    /**
     * Handles replies to requests 18 and 64; a null or unsuccessful result changes nothing, and
     * replies to request 19 are ignored.
     */
    @Override
    public void onPostExecute(MainActivity activity, int requestType, ServerResult result) {
        if (requestType == 18) {
            if (result != null && result.success) {
                try {
                    SearchParams searchParams = AppState.instance.cache.subscriptionInfo;
                    // Each entry of the data array needs key, value, position and selected; key2
                    // is optional and becomes code when present and not null. A missing required
                    // field throws, is reported, and leaves the old filters in place because the
                    // new list is assigned only after the loop.
                    JSONArray list = result.response.getJSONArray("data");
                    List<FilterOption> filterOptions = new ArrayList<>();

                    for (int i = 0; i < list.length(); i++) {
                        JSONObject k = list.getJSONObject(i);
                        FilterOption filterOption = new FilterOption();
                        filterOption.name = StringUtils.sanitize(k.getString("key"));
                        if (!k.isNull("key2")) {
                            filterOption.code = StringUtils.sanitize(k.getString("key2"));
                        }
                        filterOption.description = StringUtils.sanitize(k.getString("value"));
                        filterOption.optionId = k.getInt("position");
                        filterOption.selected = k.getBoolean("selected");
                        filterOptions.add(filterOption);
                    }

                    searchParams.filters = filterOptions;
                } catch(Throwable ex) {
                    CrashReporter.report(ex, true);
                }
            }
        } else if (requestType == 64) {
            if (result != null && result.success) {
                // A fresh SearchParams is seeded with the user's countryId. countryId is then set
                // to the opposite of the member's sex: "M" gives "F", and anything else gives "M". The views
                // are then rebound to the new object.
                AppState.instance.cache.subscriptionInfo = new SearchParams(AppState.instance.cache.countryCode);
                AppState.instance.cache.subscriptionInfo.countryId = "M".equals(AppState.instance.cache.sex) ? "F" : "M";

                populateFilters();
            }
        }
    }

    @Override
    public String onPreExecute(MainActivity activity, int requestType, Object... params) {
        // Request 19 turns the current criteria into a query string from
        // SearchTask.buildQueryString and appends it after "?" to the update-criteria URL.
        // AppState.instance.ready is false only while the query is built and is set back to true
        // before returning.
        if (requestType == 19) {
            AppState.instance.ready = false;
                String urlPrefix = StringUtils.getString(R.string.server_search_updatecriteria);
                String query = SearchTask.buildQueryString(null, null);
                String url = urlPrefix + "?" + query;
            AppState.instance.ready = true;
            return url;
        }

        // Request 18 expects two parameters, the country code and a city code, appended as
        // countryCode and cityCode query values after the load-cities resource.
        if (requestType == 18) {
            StringBuilder url = new StringBuilder();

            Util.appendFormattedAndString(R.string.server_search_loadcities, new Object[0], url, "?countryCode=");
            url.append(params[0]);
            url.append("&cityCode=");
            url.append(params[1]);

            return url.toString();
        }

        if (requestType == 64) {
            return StringUtils.getString(R.string.server_search_resetsettings);
        }

        // Any other request type gets null.
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_settings_top_menu, menu);

        MenuItem filters = menu.findItem(R.id.action_go_to_filter);

        // The go-to-filter item is forced visible whenever the inflated menu contains it.
        if (filters != null) {
            filters.setVisible(true);
        }

        return true;
    }
}
