/*
 * Click handler on a profile page that asks the viewer to confirm buying VIP for another profile,
 * then opens the VIP screen for that profile. Confirming passes the profile id and the given name
 * as extras and dismisses the page's own dialog if one is open. The confirmation is skipped while
 * the page's activity is finishing, and every failure is reported rather than thrown.
 */
package app.account.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;
import com.mobile.eris.activity.VipActivity;

import app.support.CrashReporter;
import app.support.StringUtils;

public class VipConfirmClickListener implements View.OnClickListener {

    public final ProfilePage owner;
    public final String name;

    public VipConfirmClickListener(ProfilePage profilePage, String userName) {
        this.owner = profilePage;
        this.name = userName;
    }

    @Override
    public void onClick(final View v) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity, R.style.RoundedDialog);
            builder.setPositiveButton(StringUtils.getString(R.string.general_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    try {
                        // The confirmation is closed before launching, so it cannot stay over the
                        // VIP screen.
                        dialogInterface.dismiss();
                        Intent paymentMethod = new Intent(owner.activity.getApplicationContext(), VipActivity.class);
                        paymentMethod.putExtra("PROFILE_ID", owner.profile.userId);
                        paymentMethod.putExtra("NAME", name);
                        owner.activity.startActivity(paymentMethod);
                        // The page may not be hosted in a dialog, so a null dialog is skipped.
                        if (owner.dialog != null)
                            owner.dialog.dismiss();
                    } catch (Exception e) {
                        CrashReporter.instance.report(e, true);
                    }
                }
            }).setNegativeButton(StringUtils.getString(R.string.general_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            builder.setMessage(StringUtils.getString(R.string.payment_otherprofile_vip_confirm));
            if (!owner.activity.isFinishing())
                builder.create().show();
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

}
