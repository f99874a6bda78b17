/*
 * Forwards each check-state change of a compound button to the owning LabelWithCheckBox's result
 * listener, tagged with that box's key.
 */
package app.anim;

import android.widget.CompoundButton;

import com.mobile.eris.custom.LabelWithCheckBox;

public class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    public final LabelWithCheckBox box;

    public CheckedChangeListener(LabelWithCheckBox box) {
        this.box = box;

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // The result listener is read at every change, so one set after construction still gets
        // events; with none set, the change is dropped.
        if (box.resultListener != null) {
            box.resultListener.onResult(box.key, b);
        }
    }
}
