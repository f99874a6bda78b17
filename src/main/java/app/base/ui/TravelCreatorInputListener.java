/*
 * Handles values entered in the travel creator's input dialogs. It first picks the effective
 * value, then stores it in the travelData field matched by the view name, parsing it as an
 * integer, a decimal, a date or an option list as needed. Finally it runs task 39 for the callback
 * activity and returns true. Any exception, such as non-numeric text for an integer field, is
 * reported, skips task 39 and returns false.
 */
package app.base.ui;

import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.TravelCreatorActivity;
import com.mobile.eris.custom.InputDialog;

import app.model.FilterOption;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class TravelCreatorInputListener implements InputDialog.InputResultListener {
    public final TravelCreatorActivity creator;
    public final TravelCreatorActivity callbackActivity;

    public TravelCreatorInputListener(TravelCreatorActivity creator, TravelCreatorActivity callbackActivity) {
        this.creator = creator;
        this.callbackActivity = callbackActivity;
    }

    @Override
    public boolean onResult(String viewName, String value, List<FilterOption> options) {
        try {
            // the first selected option takes precedence over the typed value
            String selectedValue = value;
            // With options [x unselected, y selected] and typed "z", selectedValue becomes "y";
            // with no selected option, or with null options, it stays "z".
            if (options != null) {
                for (FilterOption option : options) {
                    if (option.selected) {
                        selectedValue = option.name;
                        break;
                    }
                }
            }
            if ("list_travel_looking_for".equals(viewName)) {
                // Every selected option name must be an integer string: "3" adds 3, while "abc"
                // throws and leaves favouriteIds unchanged.
                ArrayList<Integer> selectedIds = new ArrayList<>();
                if (options != null) {
                    for (FilterOption option : options) {
                        if (option.selected) {
                            selectedIds.add(Integer.parseInt(option.name));
                        }
                    }
                }
                // The whole list is replaced, not merged; when options is null or nothing is
                // selected, an empty list is stored.
                creator.travelData.favouriteIds = selectedIds;
            } else if ("combo_travel_accommodation".equals(viewName)) {
                // This branch has no text check, so an empty or null value makes parseInt throw
                // NumberFormatException, which is reported.
                creator.travelData.heightCm = Integer.parseInt(selectedValue);
            } else if ("text_travel_additional_payment".equals(viewName)) {
                // When StringUtils.hasText is false, the old balance is kept; "12.50" becomes a
                // BigDecimal with scale 2.
                if (StringUtils.hasText(selectedValue)) {
                    creator.travelData.balance = new BigDecimal(selectedValue);
                }
            } else if ("text_travel_duration".equals(viewName)) {
                // The three integer text fields follow the same rule: blank input keeps the old
                // value, and a number replaces it.
                if (StringUtils.hasText(selectedValue)) {
                    creator.travelData.weightKg = Integer.parseInt(selectedValue);
                }
            } else if ("text_travel_minimum_age".equals(viewName)) {
                if (StringUtils.hasText(selectedValue)) {
                    creator.travelData.likeCount = Integer.parseInt(selectedValue);
                }
            } else if ("text_travel_maximum_age".equals(viewName)) {
                if (StringUtils.hasText(selectedValue)) {
                    creator.travelData.viewCount = Integer.parseInt(selectedValue);
                }
            } else if ("combo_travel_preferred_sex".equals(viewName)) {
                creator.travelData.city = selectedValue;
            } else if ("list_travel_accepted_countries".equals(viewName)) {
                ArrayList<String> selectedNames = new ArrayList<>();
                if (options != null) {
                    for (FilterOption option : options) {
                        if (option.selected) {
                            selectedNames.add(option.name);
                        }
                    }
                }
                creator.travelData.interests = selectedNames;
            } else if ("date_travel_start_date".equals(viewName)) {
                // Dates use the raw value rather than selectedValue, so a selected option never
                // overrides the typed date.
                if (!StringUtils.isEmpty(value)) {
                    creator.travelData.birthDate = DateUtils.parseDate(value);
                }
            } else if ("date_travel_end_date".equals(viewName)) {
                if (!StringUtils.isEmpty(value)) {
                    creator.travelData.lastSeen = DateUtils.parseDate(value);
                }
            } else if ("combo_travel_country".equals(viewName)) {
                creator.travelData.firstName = selectedValue;
                // Changing country reloads the cities and clears the shown city text.
                // travelData.nickname is cleared as well.
                creator.travelData.nickname = null;
                creator.loadCities(selectedValue, null);
                creator.cityField.getTextView().setText(null);
            } else if ("combo_travel_city".equals(viewName)) {
                // nickname holds the city choice, which is why choosing a country clears it.
                creator.travelData.nickname = selectedValue;
            } else if ("text_travel_note".equals(viewName)) {
                creator.travelData.lastName = selectedValue;
            }
            // Runs after the field update for every view name, recognised or not.
            MainActivity.appManager.requestHelper.executeTask(callbackActivity, 39, true);
            return true;
        } catch (Throwable ex) {
            CrashReporter.instance.report(ex, true);
        }
        return false;
    }
}
