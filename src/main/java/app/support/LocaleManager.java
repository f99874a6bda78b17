package app.support;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.misc.ApplicationExt;

import app.model.FilterOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The application language: the code chosen by the user is kept in preferences under
 * DEFAULT_LANGUAGE and in ApplicationExt.language, and applied to each activity's resources.
 */
public class LocaleManager {

    public static LocaleManager instance = null;

    public static LocaleManager getInstance() {
        if (instance == null) {
            instance = new LocaleManager();
        }
        return instance;
    }

    /** Sets the application language on the activity's resources and as the default locale. */
    public void applyLanguage(Activity activity) {
        ApplicationExt application = ApplicationExt.getInstance();
        String language = application != null ? application.language : null;
        if (StringUtils.isEmpty(language)) return;
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = activity.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /** Stores the chosen language code; it is applied from the next start. */
    public void updateLanguageSettings(String language) {
        if (MainActivity.appManager.preferences != null) {
            MainActivity.appManager.preferences.putCommit("DEFAULT_LANGUAGE", language);
        }
    }

    /**
     * The language code in use: the stored choice when stored is set and one exists, else the
     * language of the context's resources.
     */
    public String getDefaultLanguage(Context context, boolean stored) {
        if (stored) {
            String language = MainActivity.appManager.preferences != null
                    ? MainActivity.appManager.preferences.get("DEFAULT_LANGUAGE") : null;
            if (!StringUtils.isEmpty(language)) return language;
        }
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * The languages the app's resources come in, as options (name = language code, description =
     * language name), sorted by name; with nativeNames each name is written in its own language.
     */
    public List<FilterOption> getAvailableLanguages(Context context, boolean nativeNames) {
        List<String> codes = new ArrayList<>();
        for (String tag : context.getAssets().getLocales()) {
            String code = Locale.forLanguageTag(tag).getLanguage();
            if (!code.isEmpty() && !codes.contains(code)) codes.add(code);
        }
        List<FilterOption> options = new ArrayList<>();
        for (String code : codes) {
            FilterOption option = new FilterOption();
            option.name = code;
            option.code = code;
            option.description = nativeNames ? formatLanguageName(code)
                    : new Locale(code).getDisplayLanguage();
            options.add(option);
        }
        Collections.sort(options, new Comparator<FilterOption>() {
            @Override
            public int compare(FilterOption a, FilterOption b) {
                return a.description.compareToIgnoreCase(b.description);
            }
        });
        return options;
    }

    /** The language's name in that language, capitalised, e.g. "de" gives "Deutsch". */
    public String formatLanguageName(String language) {
        if (StringUtils.isEmpty(language)) return "";
        Locale locale = new Locale(language);
        String name = locale.getDisplayLanguage(locale);
        return name.isEmpty() ? language : name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }
}
