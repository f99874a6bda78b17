/*
 * Keeps a static registry that maps integer kind numbers to lists of FilterOption, with the
 * numbers handed out by a counter when the class loads. initOptions builds the gender list and
 * stores it through putOptions. getOptions returns a stored list or a copy of its entries, and
 * findValue and findOptionValue return an option's description. A kind read before its list is put
 * gives null.
 */
package app.model;

import com.erra.dating.app.R;

import app.api.mapper.AppState;
import app.support.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Registry of option lists by kind. */
public class GenderOptions extends BaseModel implements Serializable {

    /**
     * The KIND constants use up this counter in declaration order, so it holds 27 after class
     * loading. Later changes to it do not touch the final constants.
     */
    public static int counter = 1;

    /**
     * Static initializers run from top to bottom, so KIND_1 is 1 and the block below moves the
     * counter from 2 to 4. KIND_4 through KIND_26 then get 4 through 26, and inserting or moving a
     * constant renumbers every one after it.
     */
    public static final Integer KIND_1 = counter++;

    static {
        // kinds 2 and 3 are skipped
        counter++;
        counter++;
    }

    public static final Integer KIND_4 = counter++;
    public static final Integer KIND_5 = counter++;
    public static final Integer KIND_6 = counter++;
    public static final Integer KIND_7 = counter++;

    public static final Integer KIND_8 = counter++;
    public static final Integer KIND_9 = counter++;
    public static final Integer KIND_10 = counter++;
    public static final Integer KIND_11 = counter++;

    public static final Integer KIND_12 = counter++;
    public static final Integer KIND_13 = counter++;
    public static final Integer KIND_14 = counter++;
    public static final Integer KIND_15 = counter++;

    public static final Integer KIND_16 = counter++;
    public static final Integer KIND_17 = counter++;
    public static final Integer KIND_18 = counter++;
    public static final Integer KIND_19 = counter++;

    public static final Integer KIND_20 = counter++;
    public static final Integer KIND_21 = counter++;
    public static final Integer KIND_22 = counter++;
    public static final Integer KIND_23 = counter++;

    public static final Integer KIND_24 = counter++;
    public static final Integer KIND_25 = counter++;
    public static final Integer KIND_26 = counter++;
    /**
     * Fixed values outside the counter's range.
     */
    public static final Integer KIND_500 = 500;
    public static final Integer KIND_501 = 501;

    /**
     * A plain static HashMap; putOptions replaces any list already stored for a kind.
     */
    public static Map<Integer, List<FilterOption>> optionsByKind = new HashMap<>();

    public static List<FilterOption> getOptions(int kind, boolean isCopy) {

        List<FilterOption> options = optionsByKind.get(kind);
        // Without isCopy the stored list itself is returned, so changing it changes the registry.
        // A kind never put returns null either way.
        if (isCopy && options != null) {
            List<FilterOption> copy = new ArrayList<>();
            for (FilterOption option : options) {
                // Only optionId, description, name and code are carried over; selected is not.
                FilterOption clone = new FilterOption();
                clone.optionId = option.optionId;
                clone.description = option.description;
                clone.name = option.name;
                clone.code = option.code;

                copy.add(clone);
            }
            return copy;
        }
        return options;
    }
    /**
     * Passes true, so this returns a new list of copied entries, and changes to it leave the registry alone.
     */
    public static List<FilterOption> getOptionsCopy(int kind) {
        return getOptions(kind, true);
    }

    public static String findValue(int kind, String code, boolean isByValue) {
        List<FilterOption> options = getOptionsCopy(kind);
        return findOptionValue(options, code, isByValue);
    }

    public static String findOptionValue(List<FilterOption> options, String code, boolean isByValue) {

        if (options != null) {

            for (FilterOption option : options) {
                // With isByValue, each option is tested first by code and then by name; without
                // it, only by name. code must be non-null once the list has entries. Example: for
                // an option named "M", findOptionValue(list, "M", false) returns that option's
                // description.
                if (isByValue && code.equals(option.code)) {
                    return option.description;
                }
                if (code.equals(option.name)) {
                    return option.description;
                }
            }
        }
        return null;
    }

    // builds the gender options, marking the one matching the cached user's status
    public static void initOptions() {

        List<FilterOption> options = new ArrayList<>();
        FilterOption option = new FilterOption();
        option.name = "-1";
        option.description = "";
        // With no cache or no cached sex, selected keeps the value a new FilterOption has.
        // Example: a cached sex of "F" marks only the third option.
        if (AppState.instance.cache != null && AppState.instance.cache.sex != null) {
            option.selected = AppState.instance.cache.sex.equals(option.name);
        }
        option.optionId = 0;
        options.add(option);

        option = new FilterOption();
        option.name = "M";
        option.description = StringUtils.getString(R.string.signup_gender_male);
        if (AppState.instance.cache != null && AppState.instance.cache.sex != null) {
            option.selected = AppState.instance.cache.sex.equals(option.name);
        }
        option.optionId = 1;
        options.add(option);

        option = new FilterOption();
        option.name = "F";
        option.description = StringUtils.getString(R.string.signup_gender_female);
        if (AppState.instance.cache != null && AppState.instance.cache.sex != null) {
            option.selected = AppState.instance.cache.sex.equals(option.name);
        }
        option.optionId = 2;
        options.add(option);

        // Replaces any earlier KIND_500 list, so another call rebuilds it from the current cache.
        putOptions(GenderOptions.KIND_500, options);

    }

    public static void putOptions(int kind, List<FilterOption> options) {

        optionsByKind.put(kind, options);
    }

}
