/*
 * Dialog button handler that only dismisses the clicked dialog, reporting any exception the
 * dismissal throws.
 */
package app.account.ui;

import android.content.DialogInterface;

import app.support.CrashReporter;

public class VipPlansDismissListener implements DialogInterface.OnClickListener {

    public VipPlansDismissListener(final DiamondDialog owner) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        try {
            dialogInterface.dismiss();
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }
}
