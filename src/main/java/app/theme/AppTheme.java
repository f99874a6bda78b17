package app.theme;

import com.erra.dating.app.R;

import app.base.ui.BaseActivity;
import app.support.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

/**
 * A colour theme offered on the theme screen. The chosen theme's id is kept in preferences under
 * default_theme_id and applied to every activity as it is created.
 */
public class AppTheme {

    public static PreferenceStore preferenceStore = null;

    public String id;
    /** The style resource. */
    public int style;
    /** The circle of the theme's colour shown in the theme list. */
    public int circleDrawable;

    public AppTheme(String id, int style, int circleDrawable) {
        this.id = id;
        this.style = style;
        this.circleDrawable = circleDrawable;
    }

    public static List<AppTheme> getThemes() {
        List<AppTheme> themes = new ArrayList<>();
        themes.add(new AppTheme("default", R.style.AppTheme, R.drawable.theme_circle_default));
        themes.add(new AppTheme("blue", R.style.AppTheme_Blue, R.drawable.theme_circle_blue));
        themes.add(new AppTheme("green", R.style.AppTheme_Green, R.drawable.theme_circle_green));
        themes.add(new AppTheme("purple", R.style.AppTheme_Purple, R.drawable.theme_circle_purple));
        themes.add(new AppTheme("orange", R.style.AppTheme_Orange, R.drawable.theme_circle_orange));
        themes.add(new AppTheme("brown", R.style.AppTheme_Brown, R.drawable.theme_circle_brown));
        return themes;
    }

    /** The style of the stored theme; the default theme when none (or an unknown one) is stored. */
    public static int resolveStyle(BaseActivity activity) {
        if (preferenceStore == null) {
            preferenceStore = new PreferenceStore(activity);
        }
        String themeId = preferenceStore.get("default_theme_id");
        for (AppTheme theme : getThemes()) {
            if (theme.id.equals(themeId)) {
                return theme.style;
            }
        }
        return R.style.AppTheme;
    }
}
