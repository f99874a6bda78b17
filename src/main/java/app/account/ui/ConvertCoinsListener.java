/*
 * Positive-button handler of the diamond-to-coins dialog: it checks the typed amount against the
 * user's rating and, only when valid, asks the owning DiamondDialog to convert it and closes both
 * dialogs; otherwise it shows an error toast and leaves them open.
 */
package app.account.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.erra.dating.app.R;

import app.model.StatsRecord;
import app.support.CrashReporter;
import app.support.StringUtils;

public class ConvertCoinsListener implements DialogInterface.OnClickListener {
    public final Dialog dialog;
    public final DiamondDialog owner;
    public final StatsRecord vipInfo;
    public final TextView coinsInput;

    public ConvertCoinsListener(final DiamondDialog owner, final TextView coinsInput, final StatsRecord vipInfo, final Dialog dialog) {
        this.owner = owner;
        this.coinsInput = coinsInput;
        this.vipInfo = vipInfo;
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        try {
            // Every rejected case sets this flag, so the toast is shown from a single place below.
            boolean isInvalid = false;
            // Check entered coins validations
            if (coinsInput.getText() == null || StringUtils.isEmpty(coinsInput.getText().toString().trim()) ||
                    !StringUtils.isNumeric(coinsInput.getText().toString().trim())) {
                isInvalid = true;
            } else {
                int enteredValue = Integer.parseInt(coinsInput.getText().toString().trim());
                // The amount must be positive and no more than vipInfo.rating: with a rating of
                // 500, 200 passes while 600 or 0 is rejected; a missing vipInfo or rating also
                // rejects.
                if (enteredValue <= 0 || vipInfo == null || vipInfo.rating == null || enteredValue > vipInfo.rating) {
                    isInvalid = true;
                } else {
                    // Conversion runs before the dismissals, so if it throws, both dialogs stay
                    // open and the exception is reported.
                    owner.convertDiamondsToCoins(owner, String.valueOf(enteredValue));

                    // Dismiss the dialogs
                    dialogInterface.dismiss();
                    dialog.dismiss();
                }
            }
            if (isInvalid)
                owner.updateUserActivity.showToast(StringUtils.getString(R.string.account_diamond_convert_coins_error));
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }
}
