/*
 * Links seek bars and their text fields in an input dialog in both directions. On a programmatic
 * progress change, the typed values are copied into the dialog's currentValue and, for ranges, its
 * maxValue, if they are numeric and within bounds. On a user drag, the bar's progress is written
 * into the field whose stored id matches the bar's view id. On release, the progress is clamped
 * and stored in both the dialog and the field. With fromSlider set, the max field and
 * dialog.maxValue are never touched.
 */
package app.anim;

import android.widget.EditText;
import android.widget.SeekBar;

import com.mobile.eris.custom.InputDialog;

import app.support.StringUtils;

public class SeekBarSyncListener implements SeekBar.OnSeekBarChangeListener {

    public final int minValue,maxValue;

    public final EditText progressInput;
    public final EditText maxInput;
    public final int progressInputId;
    public final int maxInputId;

    public final boolean fromSlider;

    public final InputDialog dialogRef;

    /**
     * fid and eid are compared with a seek bar's getId() to decide which field and dialog value it
     * drives, so they must be the ids of the two bars.
     */
    public SeekBarSyncListener(InputDialog dialog,
                               int fid,EditText firstInput,
                               int eid,EditText secondInput,
                               int minValue,
                               int maxValue, boolean fromSlider) {
        dialogRef = dialog;

        this.progressInputId = fid;
        this.progressInput = firstInput;

        this.maxInputId = eid;
        this.maxInput = secondInput;

        this.minValue = minValue;
        this.maxValue = maxValue;
        this.fromSlider = fromSlider;
    }

    @Override
    public void onProgressChanged(SeekBar seekBarFrom, int progressValue, boolean fromUser) {
        // VerticalSeekBar.setProgress reports with fromUser false. In that case the text fields
        // are treated as the source of truth and copied into the dialog, not the other way round.
        if (!fromUser) {
            // need to sync fields

            // first sync progress
            if (StringUtils.isNumeric(String.valueOf(progressInput.getText()))) {
                int val = Integer.parseInt(progressInput.getText().toString());
                if(val >= minValue && val <= maxValue) {
                    dialogRef.currentValue = Integer.parseInt(progressInput.getText().toString());
                }
            }

            // then sync max values, but only for ranges
            if(!fromSlider && StringUtils.isNumeric(String.valueOf(maxInput.getText()))) {
                int val = Integer.parseInt(maxInput.getText().toString());
                if(val >= minValue && val <= maxValue) {
                    dialogRef.maxValue = Integer.parseInt(maxInput.getText().toString());
                }
            }
        } else {
            // updated from slider move
            // need to sync input field
            if(seekBarFrom.getId() == progressInputId) {
                progressInput.setText(String.valueOf(progressValue));
            } else if(seekBarFrom.getId() == maxInputId) {
                maxInput.setText(String.valueOf(progressValue));
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBarFrom) {
        // clamp the final value and store it in the dialog and the matching field
        int progressVal = seekBarFrom.getProgress();

        // Example: with bounds 18..99, a release at progress 5 stores 18 and writes "18" back, so
        // neither the field nor the dialog keeps an out-of-range value.
        if(progressVal < minValue) progressVal = minValue;
        if(progressVal > maxValue) progressVal = maxValue;

        if(seekBarFrom.getId() == progressInputId) {
            dialogRef.currentValue = progressVal;
            progressInput.setText(String.valueOf(progressVal)); // sync the field
        }
        else if(!fromSlider) {
            dialogRef.maxValue = progressVal;
            maxInput.setText(String.valueOf(progressVal));
        }
    }
}
