/*
 * Saves a value from the settings input dialog. Keys starting with "list_" save the value and
 * label taken from the chosen options, and other keys save the entered value. "distance" is stored
 * under "person" and every other key under "setting".
 */
package app.account.ui;

import com.mobile.eris.custom.InputDialog;

import app.model.FilterOption;

import java.util.List;

public class SettingsInputListener implements InputDialog.InputResultListener {

    public final FilterFragment settings;

    public SettingsInputListener(FilterFragment settings) {
        this.settings = settings;
    }

    @Override
    public boolean onResult(String key, String value, List<FilterOption> choices) {
        boolean isListValue = key.startsWith("list_");
        String rawKey = settings.geyKeyFromType(key);
        String category = "distance".equals(rawKey) ? "person" : "setting";
        if (isListValue) {
            value = settings.getValueFromKeyList(choices);
            String label = settings.getLabelFromKeyList(choices);
            settings.updateUserData(category, rawKey, value, label);
        } else {
            settings.updateUserData(category, rawKey, value, null);
        }
        return true;
    }
}
