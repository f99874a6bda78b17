/*
 * Wraps an input-dialog result listener so that an accepted result also shows on a range selector.
 * The wrapped listener decides first, and the selector's value text becomes the chosen key only
 * when it returns true.
 */
package app.anim;

import com.mobile.eris.custom.InputDialog;
import com.mobile.eris.custom.SeekBarRangeSelector;

import app.model.FilterOption;

import java.util.List;

public class DialogCallbackWrapper implements InputDialog.InputResultListener {
    public final InputDialog.InputResultListener delegate;
    public final SeekBarRangeSelector selector;

    public DialogCallbackWrapper(SeekBarRangeSelector selector, InputDialog.InputResultListener listener) {
        this.selector = selector;
        this.delegate = listener;
    }

    @Override
    public boolean onResult(String selected,String key,List<FilterOption> options)
    {
        // The delegate's boolean is passed back unchanged, so a rejected result leaves the value
        // view as it was.
        if(delegate.onResult(selected,key,options)) {
            selector.valueView.setText(key);
            return true;
        }
        return false;
    }
}
