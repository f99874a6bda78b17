/*
 * Lets the user create, edit or delete one travel plan, either a seeker plan (travelType 0) or an
 * offer plan (travelType 1), chosen by the launching intent. onCreate sets the title and fires
 * request 65. When that result arrives, onPostExecute stores the plan in the cached user and in
 * travelData, then binds every field and checkbox to it and attaches the input listeners.
 * onPreExecute turns request codes into URLs: 65 loads, 39 saves travelData, 40 deletes, and 18
 * loads the cities of a country. Travel values live in UserProfile fields whose names differ from
 * the parameters they are sent as (nickname goes out as cityCode, firstName as countryCode). So
 * the binding in onPostExecute and the save parameters in onPreExecute must use the same field for
 * each value.
 */
package com.mobile.eris.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.erra.dating.app.R;
import com.mobile.eris.custom.LabelWithCheckBox;
import com.mobile.eris.custom.TextWithLabel;

import app.base.ui.BaseActivity;
import app.base.ui.TravelCreatorInputListener;
import app.base.ui.TravelCheckboxListener;
import app.api.mapper.ApiMapper;
import app.api.mapper.AppState;
import app.support.DateUtils;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;
import app.model.GenderOptions;
import app.model.User;
import app.model.ServerResult;
import app.model.ValueHolder;
import app.model.FilterOption;
import app.model.UserProfile;
import app.network.RequestListener;
import app.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RequestListener. Each executeTask call here passes this activity together with a
 * request code, and onPreExecute and onPostExecute branch on that code.
 */
public class TravelCreatorActivity extends BaseActivity implements RequestListener {

    /**
     * Null until the load result (request 65) has been handled; from then on onPostExecute leaves
     * it non-null. The save branch of onPreExecute dereferences it.
     */
    public UserProfile travelData = null;
    /**
     * Read from the intent extra travelType. 0 gets the seeker title and hides country and city; 1
     * gets the offer title and shows the country and city fields. The value plus one is sent as
     * the type parameter on save.
     */
    public int travelType;
    /**
     * Assigned only for travelType 1. While it is null, city results from request 18 are dropped.
     */
    public TextWithLabel cityField;

    /**
     * Joins the key of each item with ", ". For example, keys A and B build "A, B, ", which trims
     * to "A, B," and is cut to "A, B". A null or empty list returns null, so the field shows no
     * text.
     */
    public final String joinItemNames(final List<ValueHolder> items) {
        final StringBuilder text = new StringBuilder();
        if (items != null && items.size() > 0) {
            for (final ValueHolder item : items) {
                text.append(item.key + ", ");
            }
            // drop the trailing comma
            final String s = text.toString().trim();
            return s.substring(0, s.length() - 1);
        }
        return null;
    }

    public static final int SEEKER_TYPE = 0;

    /**
     * Replaces every & with ^ so that a value cannot start a new query parameter, e.g. "a&b"
     * becomes "a^b". A null value becomes the text "null" through String.valueOf.
     */
    private static String encodeParam(final Object value) {
        return String.valueOf(value).replaceAll("\\&", "\\^");
    }

    /**
     * A null country code or the "-1" code sends no request. Otherwise both codes are passed as
     * params to request 18, where onPreExecute reads them as params[0] and params[1].
     */
    public final void loadCities(final String countryCode, final String cityCode) {
        if (countryCode == null || "-1".equals(countryCode)) {
            return;
        }
        SessionManager.getInstance().activity.appManager.requestHelper.executeTask(this, 18, true, countryCode, cityCode);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_travel_creator);
            final Toolbar toolbar = (Toolbar) this.findViewById(R.id.travelToolbar);

            // getExtras must be non-null here. If the travelType key is missing, getInt yields 0,
            // the seeker case.
            final Bundle b = getIntent().getExtras();
            this.travelType = b.getInt("travelType");

            final TextView desc = (TextView) this.findViewById(R.id.travel_description);
            final User data = AppState.instance.cache;

            // Ensures the cached inbound (type 0) and outbound (type 1) plans are objects before
            // loading. A successful load replaces them.
            if (data.inboundFilter == null) {
                data.inboundFilter = new UserProfile();
            }

            if (data.outboundFilter == null) {
                data.outboundFilter = new UserProfile();
            }

            // Any type other than 0 or 1 keeps the layout's default title and description.
            if (this.travelType == 0) {
                toolbar.setTitle(StringUtils.getString(R.string.travel_create_seeker));
                final String descText = StringUtils.getString(R.string.travel_create_seeker_description);
                desc.setText(descText);
            } else if (this.travelType == 1) {
                toolbar.setTitle(StringUtils.getString(R.string.travel_create_offer));
                final String descText = StringUtils.getString(R.string.travel_create_offer_description);
                desc.setText(descText);
            }

            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            // The form is filled only when this load's result reaches onPostExecute; until then
            // travelData stays null.
            SessionManager.getInstance().activity.appManager.requestHelper.executeTask(this, 65, true);
        } catch (final Throwable t) {
            // A failure anywhere in setup is reported rather than crashing, which can leave the
            // screen partly set up.
            CrashReporter.instance.report(t, true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.travel_creator_top_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Same id that UpdateUserActivity marks as android.R.id.home: the up button closes the
        // screen.
        if (item.getItemId() == 16908332) {
            this.finish();
        } else if (item.getItemId() == R.id.action_delete) {
            try {
                // The screen stays open until the result arrives. onPostExecute clears the cached
                // plan and finishes only when request 40 succeeds.
                SessionManager.getInstance().activity.appManager.requestHelper.executeTask(this, 40, true);
            } catch (final Throwable t) {
                CrashReporter.instance.report(t, true);
            }

        }
        // super is called for every item, including the two handled above.
        return super.onOptionsItemSelected(item);
    }

    @Nullable
    @Override
    public String onPreExecute(final MainActivity activity, final int what, final Object... params) {
        // Each branch returns the full request URL, and unknown codes return null.
        if (what == 65) {
            final StringBuilder url = new StringBuilder();
            Util.appendFormattedAndString(R.string.server_travel_load, new Object[0], url, "?travelType=");
            url.append(this.travelType);
            return url.toString();
        } else if (what == 39) {
            final StringBuilder url = new StringBuilder();
            Util.appendFormattedAndString(R.string.server_travel_save, new Object[0], url, "?travelType=");
            url.append(this.travelType);
            // The type parameter is derived from travelType: seeker 0 is sent as 1 and offer 1 as
            // 2.
            this.travelData.age = this.travelType + 1;
            // allCountries is true when no country is chosen or the first entry is "-1". For
            // example, [] and ["-1"] give true, while ["DE"] gives false.
            this.travelData.active = this.travelData.interests == null || this.travelData.interests.size() == 0 || "-1".equals(this.travelData.interests.get(0));
            final StringBuilder data = new StringBuilder();
            // All save parameters are appended to the returned URL string after travelType.
            data.append(Util.builderOf("&id=").append(this.travelData.profileId).toString());
            data.append("&profileId=" + AppState.instance.cache.userId);
            data.append("&accommodationType=" + this.travelData.heightCm);
            // Only these four string fields go through encodeParam; the numbers and booleans below
            // are appended as they are.
            data.append("&cityCode=" + encodeParam(this.travelData.nickname));
            data.append("&countryCode=" + encodeParam(this.travelData.firstName));
            data.append("&note=" + encodeParam(this.travelData.lastName));
            data.append("&sex=" + encodeParam(this.travelData.city));

            final List<String> interests = this.travelData.interests;
            final StringBuilder nickNames = new StringBuilder();
            // Each code is followed by a comma, so ["DE","FR"] is sent as DE,FR, and a null or
            // empty list as an empty value.
            if (interests != null && interests.size() > 0) {
                for (final String id : interests) {
                    nickNames.append(id + ",");
                }
            }
            data.append("&acceptedCountries=" + nickNames.toString());

            data.append("&additionalPayment=" + this.travelData.balance);
            data.append("&allCountries=" + this.travelData.active);
            data.append("&canPayFlightTickets=" + this.travelData.verified);
            data.append("&canPayPassportVisa=" + this.travelData.online);

            // Dates are sent as epoch milliseconds and omitted entirely when unset.
            if (this.travelData.updatedAt != null) {
                data.append(Util.builderOf("&crDate=").append(this.travelData.updatedAt.getTime()).toString());
            }

            if (this.travelData.lastSeen != null) {
                data.append(Util.builderOf("&dateEnd=").append(this.travelData.lastSeen.getTime()).toString());
            }

            if (this.travelData.birthDate != null) {
                data.append(Util.builderOf("&dateStart=").append(this.travelData.birthDate.getTime()).toString());
            }

            // Relation type ids are joined the same way as the countries above, e.g. [3,5] becomes
            // 3,5, with a trailing comma.
            final List<Integer> relations = this.travelData.favouriteIds;
            final StringBuilder relationIds = new StringBuilder();
            if (relations != null && relations.size() > 0) {
                for (final Integer id : relations) {
                    relationIds.append(id + ",");
                }
            }
            data.append(Util.builderOf("&expectedRelationTypes=").append(relationIds.toString()).toString());

            // These fields must match the widgets bound in onPostExecute. emailOn is the car
            // checkbox, premium is living alone, viewCount and likeCount are the maximum and
            // minimum age, weightKg is the duration, and blockedUser is the passport copy
            // checkbox.
            data.append("&hasCar=" + this.travelData.emailOn);
            data.append("&liveAlone=" + this.travelData.premium);
            data.append("&maxAge=" + this.travelData.viewCount);
            data.append("&maxGuestDayCount=" + this.travelData.weightKg);
            data.append("&minAge=" + this.travelData.likeCount);
            data.append("&sexRequired=" + this.travelData.notifyOn);
            data.append("&type=" + this.travelData.age);
            data.append("&willingToSendPassportCopy=" + this.travelData.blockedUser);
            return url.append(data.toString()).toString();
        } else if (what == 40) {
            final StringBuilder url = new StringBuilder();
            Util.appendFormattedAndString(R.string.server_travel_remove, new Object[0], url, "?profileId=");
            // Removal is keyed by the cached user id and the travel type, so it deletes only the
            // plan of the type being edited.
            url.append(AppState.instance.cache.userId).append("&travelType=").append(this.travelType);
            return url.toString();
        } else if (what == 18) {
            final StringBuilder url = new StringBuilder();
            Util.appendFormattedAndString(R.string.server_search_loadcities, new Object[0], url, "?countryCode=");
            // params[0] and params[1] are the country and city codes handed over by loadCities.
            url.append(params[0]).append("&cityCode=").append(params[1]);
            return url.toString();
        } else {
            return null;
        }
    }

    @Override
    public void onPostExecute(final MainActivity activity, final int what, @Nullable final ServerResult result) throws JSONException {
        // Rebuilds the city field's options from the response and preselects the stored city code
        // held in nickname.
        if (what == 18) {
            if (result != null && result.success) {
                try {

                    if (this.cityField == null) {
                        return;
                    }

                    final JSONArray items = result.response.getJSONArray("data");
                    final List<FilterOption> options = new ArrayList<>();
                    for (int i = 0; i < items.length(); ++i) {
                        final JSONObject item = items.getJSONObject(i);
                        final FilterOption option = new FilterOption();
                        option.name = StringUtils.sanitize(item.getString("key"));
                        // key2 is optional; when it is JSON null, code keeps its default.
                        if (!item.isNull("key2")) {
                            option.code = StringUtils.sanitize(item.getString("key2"));
                        }
                        option.description = StringUtils.sanitize(item.getString("value"));
                        // getInt and getBoolean throw on a missing key, and the catch below
                        // reports it, leaving the city list unchanged.
                        option.optionId = item.getInt("position");
                        option.selected = item.getBoolean("selected");
                        options.add(option);
                    }
                    this.cityField.setSelectionListWithKey(options, this.travelData.nickname);
                } catch (final Throwable t) {
                    CrashReporter.instance.report(t, true);
                }
            }
        }
        // On a failed delete the screen stays open with its data intact.
        if (what == 40) {
            if (result == null || !result.success) {
                return;
            }
            // Clears only the cached plan of the current type, so the other type's plan survives.
            if (this.travelType == 0) {
                AppState.instance.cache.inboundFilter = null;
            } else if (this.travelType == 1) {
                AppState.instance.cache.outboundFilter = null;
            }
            this.finish();
            return;
        } else if (what == 65) {
            // If the load fails or the response has no data (no saved plan), the cache and
            // travelData are left as they were.
            if (result != null && result.success && result.response != null && !result.response.isNull("data")) {
                final JSONObject object = result.response.getJSONObject("data");
                final UserProfile data = ApiMapper.parseTravelPlan(object);
                if (this.travelType == 0) {
                    AppState.instance.cache.inboundFilter = data;
                    this.travelData = data;
                } else if (this.travelType == 1) {
                    AppState.instance.cache.outboundFilter = data;
                    this.travelData = data;
                }
            }
            // Guarantees a plan object, so a first-time user edits an empty plan and the save
            // branch has something to read.
            if (this.travelData == null) {
                this.travelData = new UserProfile();
            }
            // Both listeners are shared by all the widgets below, and each widget is registered
            // with its own key string.
            final TravelCreatorInputListener dataListener = new TravelCreatorInputListener(this, this);
            final TravelCheckboxListener checkboxListener = new TravelCheckboxListener(this, this);

            // Each checkbox is set from a UserProfile field that the save request sends under a
            // travel name. For example, verified is sent as canPayFlightTickets and online as
            // canPayPassportVisa.
            final LabelWithCheckBox checkFlight = (LabelWithCheckBox) this.findViewById(R.id.travel_payment_flight);
            final String checkFlightText = StringUtils.getString(R.string.travel_payment_flight);
            final boolean checkFlightValue = this.travelData.verified;
            checkFlight.setText(checkFlightText);
            checkFlight.setChecked(checkFlightValue);
            checkFlight.key = "checkbox_travel_payment_flight";
            checkFlight.setResultListener(checkboxListener);

            final LabelWithCheckBox checkPayment = (LabelWithCheckBox) this.findViewById(R.id.travel_payment_passport_visa);
            final String checkPaymentText = StringUtils.getString(R.string.travel_payment_passport_visa);
            final boolean checkPaymentValue = this.travelData.online;
            checkPayment.setText(checkPaymentText);
            checkPayment.setChecked(checkPaymentValue);
            checkPayment.key = "checkbox_travel_payment_passport_visa";
            checkPayment.setResultListener(checkboxListener);

            final LabelWithCheckBox checkLiving = (LabelWithCheckBox) this.findViewById(R.id.travel_living_alone);
            final String checkLivingText = StringUtils.getString(R.string.travel_living_alone);
            final boolean checkLivingValue = this.travelData.premium;
            checkLiving.setText(checkLivingText);
            checkLiving.setChecked(checkLivingValue);
            checkLiving.key = "checkbox_travel_living_alone";
            checkLiving.setResultListener(checkboxListener);

            final LabelWithCheckBox checkPassport = (LabelWithCheckBox) this.findViewById(R.id.travel_can_send_passport_copy);
            final String checkPassportText = StringUtils.getString(R.string.travel_can_send_passport_copy);
            final boolean checkPassportValue = this.travelData.blockedUser;
            checkPassport.setText(checkPassportText);
            checkPassport.setChecked(checkPassportValue);
            checkPassport.key = "checkbox_travel_can_send_passport_copy";
            checkPassport.setResultListener(checkboxListener);

            final LabelWithCheckBox checkCar = (LabelWithCheckBox) this.findViewById(R.id.travel_has_car);
            final String checkCarText = StringUtils.getString(R.string.travel_has_car);
            final boolean checkCarValue = this.travelData.emailOn;
            checkCar.setText(checkCarText);
            checkCar.setChecked(checkCarValue);
            checkCar.key = "checkbox_travel_has_car";
            checkCar.setResultListener(checkboxListener);

            final TextWithLabel lookingFor = (TextWithLabel) this.findViewById(R.id.travel_looking_for);
            // The relation ids are turned into strings to preselect the options. The displayed
            // text comes from the parsed relation types in photos.
            final List<String> ids = new ArrayList<>();
            final List<Integer> relations = this.travelData.favouriteIds;
            if (relations != null && relations.size() > 0) {
                for (final Integer id : relations) {
                    ids.add(String.valueOf(id));
                }
            }
            lookingFor.setSelectionList(GenderOptions.getOptionsCopy(GenderOptions.KIND_15), ids)
                    .setValues(StringUtils.getString(R.string.travel_looking_for), joinItemNames(this.travelData.photos))
                    .registerOnclickListener("list_travel_looking_for", dataListener);

            final TextWithLabel accommodation = (TextWithLabel) this.findViewById(R.id.travel_accommodation);
            // The accommodation option is preselected by heightCm as text, while the text shown
            // comes from about.
            accommodation.setSelectionListWithKey(GenderOptions.getOptionsCopy(GenderOptions.KIND_26), String.valueOf(this.travelData.heightCm))
                    .setValues(StringUtils.getString(R.string.travel_accommodation), this.travelData.about)
                    .registerOnclickListener("combo_travel_accommodation", dataListener);

            final TextWithLabel maxGuestDayCount = (TextWithLabel) this.findViewById(R.id.travel_duration);
            final StringBuilder durationText = new StringBuilder();
            Util.appendFormattedAndString(R.string.travel_duration, new Object[0], durationText, "(");
            durationText.append(StringUtils.getString(R.string.travel_days)).append(")");
            // Duration, minimum age and maximum age display weightKg, likeCount and viewCount, the
            // same fields the save sends as maxGuestDayCount, minAge and maxAge.
            maxGuestDayCount.setValues(durationText.toString(), StringUtils.formatNumber(this.travelData.weightKg))
                    .registerOnclickListener("text_travel_duration", dataListener);

            final TextWithLabel minAge = (TextWithLabel) this.findViewById(R.id.travel_minimum_age);
            minAge.setValues(StringUtils.getString(R.string.travel_minimum_age), StringUtils.formatNumber(this.travelData.likeCount))
                    .registerOnclickListener("text_travel_minimum_age", dataListener);

            final TextWithLabel maxAge = (TextWithLabel) this.findViewById(R.id.travel_maximum_age);
            maxAge.setValues(StringUtils.getString(R.string.travel_maximum_age), StringUtils.formatNumber(this.travelData.viewCount))
                    .registerOnclickListener("text_travel_maximum_age", dataListener);

            final TextWithLabel sexRequired = (TextWithLabel) this.findViewById(R.id.travel_preferred_sex);
            // The selected key is the stored sex code, held in city.
            final TextWithLabel sexSelection = sexRequired.setSelectionListWithKey(GenderOptions.getOptionsCopy(GenderOptions.KIND_500), this.travelData.city);
            final String sexLabel = StringUtils.getString(R.string.travel_preferred_sex);
            // show the description of the option whose key matches the stored sex
            final List<FilterOption> sexOptions = GenderOptions.getOptionsCopy(GenderOptions.KIND_500);
            // Stays null when city is null or matches no option name, so no description is shown.
            // The first matching option wins.
            String sexDescription = null;
            if (sexOptions != null) {
                for (final FilterOption option : sexOptions) {
                    if (option.name != null && option.name.equals(this.travelData.city)) {
                        sexDescription = option.description;
                        break;
                    }
                }
            }
            sexSelection.setValues(sexLabel, sexDescription)
                    .registerOnclickListener("combo_travel_preferred_sex", dataListener);

            final TextWithLabel acceptedCountries = (TextWithLabel) this.findViewById(R.id.travel_accepted_countries);
            // Selection uses the raw country codes in interests, while the visible text joins the
            // keys in extraFields.
            acceptedCountries.setSelectionList(GenderOptions.getOptionsCopy(GenderOptions.KIND_25), this.travelData.interests)
                    .setValues(StringUtils.getString(R.string.travel_accepted_countries), joinItemNames(this.travelData.extraFields))
                    .registerOnclickListener("list_travel_accepted_countries", dataListener);

            final TextWithLabel startDate = (TextWithLabel) this.findViewById(R.id.travel_start_date);
            // birthDate and lastSeen hold the plan's start and end dates, sent as dateStart and
            // dateEnd.
            startDate.setValues(StringUtils.getString(R.string.travel_start_date), DateUtils.formatDate(this.travelData.birthDate))
                    .registerOnclickListener("date_travel_start_date", dataListener);

            final TextWithLabel endDate = (TextWithLabel) this.findViewById(R.id.travel_end_date);
            endDate.setValues(StringUtils.getString(R.string.travel_end_date), DateUtils.formatDate(this.travelData.lastSeen))
                    .registerOnclickListener("date_travel_end_date", dataListener);

            // Country and city exist only for offer plans.
            if (this.travelType == 1) {
                final TextWithLabel country = (TextWithLabel) this.findViewById(R.id.travel_country);
                // The country is preselected by the code in firstName and shows aboutText.
                country.setSelectionListWithKey(GenderOptions.getOptions(GenderOptions.KIND_25, true), this.travelData.firstName)
                        .setValues(StringUtils.getString(R.string.travel_country), this.travelData.aboutText)
                        .registerOnclickListener("combo_travel_country", dataListener);

                final String countryCode = this.travelData.firstName;
                // Cities are requested only when a country is already stored. Their options are
                // applied to cityField, which is assigned just below.
                if (countryCode != null) {
                    this.loadCities(countryCode, null);
                }

                this.cityField = (TextWithLabel) this.findViewById(R.id.travel_city);
                this.cityField.setValues(StringUtils.getString(R.string.travel_city), this.travelData.headline)
                        .registerOnclickListener("combo_travel_city", dataListener);
            } else {
                // Seeker plans have no country or city, so both views are hidden and cityField
                // stays null.
                this.findViewById(R.id.travel_country).setVisibility(View.GONE);
                this.findViewById(R.id.travel_city).setVisibility(View.GONE);
            }

            final TextWithLabel note = (TextWithLabel) this.findViewById(R.id.travel_note);
            // The note text is held in lastName and sent as the note parameter.
            note.setValues(StringUtils.getString(R.string.travel_note), this.travelData.lastName)
                    .registerOnclickListener("text_travel_note", dataListener);
        }
    }
}
