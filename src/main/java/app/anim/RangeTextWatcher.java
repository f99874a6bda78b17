/*
 * Keeps one or two seek bars in step with numbers typed into their text fields. After every edit,
 * both fields are read again. A blank, non-numeric or out-of-range value leaves its slider alone,
 * and a value inside minValue..maxValue becomes that slider's progress. In single-value mode only
 * the first field and slider are used, and any exception is reported rather than thrown into the
 * text-editing pipeline.
 */
package app.anim;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.SeekBar;

import com.mobile.eris.custom.InputDialog;

import app.support.CrashReporter;
import app.support.StringUtils;

public class RangeTextWatcher implements TextWatcher {

    public final EditText firstInput;
    public final EditText secondInput;
    public final int minValue,maxValue;
    public final SeekBar firstSlider;
    public final SeekBar secondSlider;
    public final boolean singleValue;

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        try {
            // The Editable argument is ignored and both fields are read directly, so one watcher
            // can serve both inputs. Example: with bounds 18..99, typing "25" moves the first
            // slider to 25, while "7" or "150" leave it where it was.
            if(!StringUtils.isBlank(firstInput.getText().toString()) && StringUtils.isNumeric(firstInput.getText().toString()))
            {
                int val = Integer.parseInt(firstInput.getText().toString());
                if(val >= minValue && val <= maxValue) {
                    firstSlider.setProgress(Integer.parseInt(firstInput.getText().toString()));
                }
            }

            // Only ranges have a second field; the null check on its text guards the toString
            // calls that follow.
            if(!singleValue && secondInput.getText() != null && !StringUtils.isBlank(secondInput.getText().toString()) && StringUtils.isNumeric(secondInput.getText().toString()))
            {
                int val = Integer.parseInt(secondInput.getText().toString());
                if(val >= minValue && val <= maxValue) {
                    secondSlider.setProgress(Integer.parseInt(secondInput.getText().toString()));
                }
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * The dialog argument is not stored; only the fields, sliders, bounds and mode are kept.
     */
    public RangeTextWatcher(InputDialog dialog,EditText firstInput, int minValue, int maxValue, SeekBar firstSlider, boolean singleValue, EditText secondInput, SeekBar secondSlider) {
        this.firstInput = firstInput;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.firstSlider = firstSlider;
        this.singleValue = singleValue;
        this.secondInput = secondInput;
        this.secondSlider = secondSlider;
    }
}
