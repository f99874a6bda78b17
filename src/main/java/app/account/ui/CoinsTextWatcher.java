/*
 * Live preview for a conversion amount: each edit of the input is turned into a coin figure shown
 * in coinsView, using the small limit from the app settings as a percentage.
 */
package app.account.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import app.api.mapper.AppState;
import app.support.CrashReporter;
import app.support.StringUtils;

public class CoinsTextWatcher implements TextWatcher {
    public final TextView coinsView;
    public final Integer maxValue;

    public CoinsTextWatcher(final DiamondDialog owner, final Integer maxValue, final TextView coinsView) {
        this.maxValue = maxValue;
        this.coinsView = coinsView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {
            String textString = String.valueOf(s);

            // Show the converted coins only for a numeric amount within the allowed maximum
            if (StringUtils.isNumeric(textString) && Integer.parseInt(textString) <= maxValue) {
                // Integer math, so the result truncates: 250 entered with smallLimit 40 gives 250
                // * 40 / 100 = 100, and 3 with 40 gives 120 / 100 = 1.
                Integer converted = Integer.parseInt(textString) * AppState.instance.settings.getLimits().smallLimit / 100;
                coinsView.setText(String.valueOf(converted));
            } else {
                coinsView.setText("0");
            }
        } catch (Exception e) {
            // Any failure while parsing or reading the settings is reported and leaves coinsView
            // showing its previous value.
            CrashReporter.instance.report(e, true);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
