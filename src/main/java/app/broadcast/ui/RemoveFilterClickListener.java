/*
 * Asks for confirmation before removing the saved country filters; on OK it clears them and
 * redraws the filter views inside the stored view.
 */
package app.broadcast.ui;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;

import app.support.StringUtils;
import app.support.CrashReporter;

public class RemoveFilterClickListener implements View.OnClickListener {
    public final CountryFilter owner;
    /**
     * The summary view whose filter rows are refreshed after clearing.
     */
    public final View view;

    public RemoveFilterClickListener(CountryFilter owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity, R.style.RoundedDialog);
            builder
                    .setPositiveButton(StringUtils.getString(R.string.general_okay), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The views are rebuilt after clearing so the summary shows the
                            // emptied filters; a failure in either step is reported rather than
                            // thrown out of the dialog callback.
                            try {
                                owner.clearSavedFilters();
                                CountryFilter.setupFilterViews(owner, view);
                                dialog.dismiss();
                            } catch (Exception e) {
                                CrashReporter.report(e, true);
                            }
                        }
                    })
                    .setNegativeButton(StringUtils.getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
            ;
            builder.setMessage(StringUtils.getString(R.string.broadcast_country_filter_remove_confirm));
            // The dialog is only shown while the activity is not finishing, which avoids opening a
            // window for a closing activity.
            if (!owner.activity.isFinishing()) {
                builder.create().show();
            }
        } catch (Exception e) {
            CrashReporter.report(e, true);
        }
    }
}
