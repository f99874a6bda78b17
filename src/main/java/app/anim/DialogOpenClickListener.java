/*
 * Opens an input dialog when a range selector is tapped. Each click inflates a fresh dialog
 * layout, configures it with the stored title, options and result listener plus the selector's
 * current label and value texts, and shows it. Any failure along the way goes to the crash
 * reporter instead of reaching the click dispatcher.
 */
package app.anim;

import android.view.LayoutInflater;
import android.view.View;

import com.erra.dating.app.R;
import com.mobile.eris.custom.InputDialog;
import com.mobile.eris.custom.SeekBarRangeSelector;

import app.model.FilterOption;
import app.support.CrashReporter;

import java.util.List;

public class DialogOpenClickListener implements View.OnClickListener {
    public final SeekBarRangeSelector selector;
    public final LayoutInflater inflater;
    public final String title;
    public final List<FilterOption> options;
    public final InputDialog.InputResultListener listener;

    public DialogOpenClickListener(SeekBarRangeSelector selector, LayoutInflater inflater, String title,List<FilterOption> options,InputDialog.InputResultListener listener) {
        this.selector = selector;
        this.inflater = inflater;
        this.title = title;
        this.options = options;
        this.listener = listener;
    }

    public void onClick(View view)
    {
        try
        {
            // Inflating with a null root leaves the layout unattached; the dialog view is then
            // found by its id inside it.
            View layout = inflater.inflate(R.layout.input_dialog, null);
            InputDialog input = layout.findViewById(R.id.input_dialog);
            // The label and value texts are read at click time, so the dialog reflects whatever
            // the selector row shows at that moment.
            input.configure(title,String.valueOf(selector.labelView.getText()),String.valueOf(selector.valueView.getText()),null,options,listener);
            input.dialog.show();
        }
        catch (Throwable t)
        {
            CrashReporter.instance.report(t, true);
        }
    }

}
