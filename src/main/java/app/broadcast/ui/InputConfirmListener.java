/*
 * Result handler for the country-filter input dialog. It saves the chosen options under the
 * allowed or blocked mode fixed at construction, then rebuilds the filter views in the stored
 * view.
 */
package app.broadcast.ui;

import android.view.View;

import app.model.FilterOption;
import com.mobile.eris.custom.InputDialog;
import app.support.CrashReporter;

import java.util.List;

public class InputConfirmListener implements InputDialog.InputResultListener {

    private final CountryFilter filter;
    private final boolean allowed;
    private final View view;

    public InputConfirmListener(CountryFilter filter, boolean allowed, View view) {
        this.filter = filter;
        this.allowed = allowed;
        this.view = view;
    }

    @Override
    public boolean onResult(String key, String text, List<FilterOption> options) {
        try {
            // The allowed flag chosen at construction decides which list the options are saved
            // under. The same listener class serves both modes.
            CountryFilter.saveSelection(filter, options, allowed);
            // Views are refreshed only after saving, so they show the new selection. If saving
            // throws, this refresh is skipped.
            CountryFilter.setupFilterViews(filter, view);
        }catch (Exception e){
            CrashReporter.instance.report(e, true);
        }
        // True is returned even when saving or refreshing failed and was only reported.
        return true;
    }

}
