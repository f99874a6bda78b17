/*
 * Shows two coin dialogs on the current activity from ActivityStack: a confirm popup that checks
 * the wallet when its action button is pressed, and an insufficient-coins warning that offers the
 * top-up screen. The shared instance keeps the last confirm popup in its dialog field, which that
 * popup's button listeners read to close it. The wallet balance is read from UpdateUserFragment
 * each time it is shown or checked, so a top-up made while the popup is open counts on the next
 * press. Callbacks learn whether the user went ahead or cancelled.
 */
package app.api.mapper;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import com.erra.dating.app.R;
import com.mobile.eris.activity.TopUpCoinsActivity;
import com.mobile.eris.profile.UpdateUserFragment;

import app.base.ui.BaseActivity;
import app.support.StringUtils;

// Shows the popups asking the user to spend coins or to top up the wallet.
public class CoinRequiredDialog {
    /**
     * Shared instance, so the dialog field below is shared by every caller.
     */
    public static CoinRequiredDialog instance = new CoinRequiredDialog();
    /**
     * Holds the last popup built by showCoinRequiredPopup; its listeners dismiss whatever this
     * field holds when clicked, so a newer popup replaces the one they close.
     */
    public AlertDialog dialog;

    public interface CoinRequiredCallback {
        void onConfirm();
        void onCancel();
    }

    /**
     * resourceId must be a string resource with one format argument, which receives the current
     * coin amount as text.
     */
    public void showInsufficientCoinsDialog(int resourceId) {

        BaseActivity activity = ActivityStack.instance.getCurrentActivity();

        Integer coinAmount = UpdateUserFragment.getInstance().getCoinAmount();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RoundedDialog);
        builder.setTitle(R.string.general_warning);

        // String.valueOf on the Integer gives the text "null" if no amount is known.
        String message = StringUtils.getString(resourceId, String.valueOf(coinAmount));
        builder.setMessage(message);

        // The positive button closes the warning and then opens TopUpCoinsActivity from the same
        // activity that showed it.
        builder.setPositiveButton(StringUtils.getString(R.string.general_okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Open the top up screen
                Intent intent = new Intent(activity, TopUpCoinsActivity.class);
                activity.startActivity(intent);
            }
        })
        .setNegativeButton(StringUtils.getString(R.string.general_later), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // close the popup
                    dialog.dismiss();
                }
            });

        // Checked only after the builder is prepared; a finishing activity gets no dialog at all,
        // since showing a window on it would fail.
        if (activity.isFinishing()) {
            return;
        }

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * requiredCoins is compared with the wallet at click time, not when the popup opens; type only
     * matters when it is "wordgame"; callback may be null.
     */
    public void showCoinRequiredPopup(final int requiredCoins, String title, String description, String buttonText, final String type, final CoinRequiredCallback callback) {
        BaseActivity activity = ActivityStack.instance.getCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RoundedDialogNoTitle);
        View coinRequiredPopup = activity.getLayoutInflater().inflate(R.layout.coin_required_popup, null);

        TextView coinAmount = (TextView) coinRequiredPopup.findViewById(R.id.coin_required_coin_amount);
        coinAmount.setText(StringUtils.getString(R.string.account_amount_coins, UpdateUserFragment.getInstance().getFormattedCoinAmount()));

        TextView coinInfo = (TextView) coinRequiredPopup.findViewById(R.id.coin_required_coin_info);

        // For "wordgame" the coin info line is hidden; otherwise it shows requiredCoins, e.g. 50
        // in the nextmatch_viewer_coin_info text.
        if (("wordgame").equals(type)) {
            coinInfo.setVisibility(View.GONE);
        } else {
            coinInfo.setText(StringUtils.getString(R.string.nextmatch_viewer_coin_info, requiredCoins));
        }

        // Display everything
        TextView coinRequiredTitle = (TextView) coinRequiredPopup.findViewById(R.id.coin_required_title);
        coinRequiredTitle.setText(title);

        TextView coinRequiredDescription = (TextView) coinRequiredPopup.findViewById(R.id.coin_required_description);
        coinRequiredDescription.setText(description);

        AppCompatButton coinRequiredAction = (AppCompatButton) coinRequiredPopup.findViewById(R.id.coin_required_action);
        coinRequiredAction.setText(buttonText);
        coinRequiredAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get current items in the wallet and compare it to coins required
                Integer coinAmount = Integer.valueOf(UpdateUserFragment.getInstance().getCoinAmount());
                // With 50 required and 30 in the wallet, the popup stays open and the
                // insufficient-coins warning is shown on top; with 50 or more it closes and
                // onConfirm runs.
                if (coinAmount >= requiredCoins) {
                    dialog.dismiss();
                    // Handle callback
                    if (callback != null) {
                        callback.onConfirm();
                    }
                } else {
                    // Neither callback runs here, so the caller hears nothing until the user
                    // retries or cancels.
                    showInsufficientCoinsDialog(R.string.coin_required_missing_coins);
                }
            }
        });

        // Open the wallet popup
        View coinWallet = coinRequiredPopup.findViewById(R.id.coin_required_coin_amount_wrapper);
        // Tapping the balance opens the coin status dialog without closing this popup.
        coinWallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CoinDialogs.instance.showCoinStatusDialog();
            }
        });

        View coinRequiredCancel = coinRequiredPopup.findViewById(R.id.coin_required_cancel);
        // Cancel always closes the popup before onCancel, so the callback sees it gone.
        coinRequiredCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // close the popup
                dialog.dismiss();
                // Handle callback
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });

        builder.setView(coinRequiredPopup);

        // Stored in the field before show so the listeners above can dismiss it.
        dialog = builder.create();
        dialog.show();
    }
}
