/*
 * Click handler on the diamond dialog that fills the VIP conversion layout with the diamond
 * balance and the three plan prices, then shows it. Each plan button gets its own listener, which
 * receives the payout dialog, the new VIP dialog, the user's rating and the base plan price. The
 * payout dialog is read when the click happens, not when the listener is built.
 */
package app.account.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;

import app.api.mapper.ActivityStack;
import app.api.mapper.AppState;
import app.support.CrashReporter;
import app.support.StringUtils;

/*
 * Shows a dialog offering to convert diamonds into one of three VIP plans.
 */
public class VipConvertClickListener implements View.OnClickListener{

    public final DiamondDialog owner;

    public VipConvertClickListener(DiamondDialog diamondDialog) {
        this.owner = diamondDialog;
    }

    @Override
    public void onClick(final View v) {
        final Dialog dialog = owner.payoutDialog;
        try {
            // The builder uses the diamond dialog's activity, while the layout is inflated from
            // whichever activity is current.
            AlertDialog.Builder diamondPayoutDialogBuilder = new AlertDialog.Builder(owner.updateUserActivity, R.style.RoundedDialog);
            final View layoutView = ActivityStack.instance.getCurrentActivity().getViewFromLayout(R.layout.diamonds_converttovip_view, null);

            // The positive button carries the cancel label and closes through the plans dismiss
            // listener.
            diamondPayoutDialogBuilder.setPositiveButton(StringUtils.getString(R.string.general_cancel), new VipPlansDismissListener(owner));

            TextView textView = layoutView.findViewById(R.id.account_diamond_convertvip_amount);
            textView.setText(StringUtils.getString(R.string.account_amount_diamond, owner.getDiamondAmount()));

            // Base price for the 30-day plan, used only when the limits or their maxLimit are
            // missing.
            int vipPlanAmount = 10000;
            // Missing stats or a missing rating fall back to 0.
            int rating = AppState.instance.cache.statsRecord != null && AppState.instance.cache.statsRecord.rating != null ? AppState.instance.cache.statsRecord.rating : 0;

            if (AppState.instance.settings.getLimits() != null && AppState.instance.settings.getLimits().maxLimit != null)
                vipPlanAmount = AppState.instance.settings.getLimits().maxLimit;

            textView = layoutView.findViewById(R.id.account_diamond_vip30_amount);
            textView.setText(String.valueOf(vipPlanAmount));
            textView = layoutView.findViewById(R.id.account_diamond_vip90_amount);
            // The 90- and 180-day prices are 3 and 6 times the base; with maxLimit 5000 the plans
            // show 5000, 15000 and 30000.
            textView.setText(String.valueOf(vipPlanAmount * 3));
            textView = layoutView.findViewById(R.id.account_diamond_vip180_amount);
            textView.setText(String.valueOf(vipPlanAmount * 6));

            diamondPayoutDialogBuilder.setView(layoutView);
            AlertDialog vipDialog = diamondPayoutDialogBuilder.create();

            // The dialog is created before the buttons are wired, so each listener can close it.
            View.OnClickListener vipListener30 = new ConvertDialogListener(owner, dialog, vipDialog, rating, vipPlanAmount);
            layoutView.findViewById(R.id.account_diamond_vip30_convert).setOnClickListener(vipListener30);
            View.OnClickListener vipListener90 = new SpinBy90Listener(owner, dialog, vipDialog, rating, vipPlanAmount);
            layoutView.findViewById(R.id.account_diamond_vip90_convert).setOnClickListener(vipListener90);
            View.OnClickListener vipListener180 = new SpinBy180Listener(owner, dialog, vipDialog, rating, vipPlanAmount);
            layoutView.findViewById(R.id.account_diamond_vip180_convert).setOnClickListener(vipListener180);

            // Showing is skipped while the activity is finishing; any failure here is reported
            // instead of crashing the click.
            if (!owner.updateUserActivity.isFinishing())
                vipDialog.show();
        } catch (Throwable t) {
            CrashReporter.instance.report(t, true);
        }
    }

}
