/*
 * Dialog result listener whose onResult ignores its arguments and returns true for every result;
 * the constructor keeps no reference to the activity.
 */
package app.base.ui;

import app.model.FilterOption;

import com.mobile.eris.activity.PaymentMethodActivity;
import com.mobile.eris.custom.InputDialog;

import java.util.List;

/**
 *  Class :PaymentDialogListener.
 */
public class PaymentDialogListener implements InputDialog.InputResultListener {

    @Override
    public boolean onResult(String resultKey, String resultValue, List<FilterOption> filters) {
        return true;
    }

    public PaymentDialogListener(PaymentMethodActivity activity) {
    }
}
