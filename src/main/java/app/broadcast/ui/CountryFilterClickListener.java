/*
 * Opens a dialog summarising the broadcast's country filter when the clicked view is tapped. The
 * summary layout is inflated, and its allowed and blocked rows are wired to open the owner's input
 * dialog in allow or block mode. setupFilterViews then fills the layout from the owner's state
 * before the dialog is shown. Closing the dialog by any route refreshes the broadcast screen's
 * chat list.
 */
package app.broadcast.ui;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;

import app.support.StringUtils;
import app.support.CrashReporter;

public class CountryFilterClickListener implements View.OnClickListener {
    public final CountryFilter owner;

    public CountryFilterClickListener(CountryFilter owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        try {
            // Build the dialog holding the filter summary
            AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity, R.style.RoundedDialog);
            builder
                    .setPositiveButton(StringUtils.getString(R.string.general_okay), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(StringUtils.getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                            dialog.dismiss();
                        }
                    })
            ;
            final View rootView = owner.activity.getLayoutInflater().inflate(R.layout.broadcast_country_filter_summary, null);
            final View allowedView = rootView.findViewById(R.id.broadcast_country_filter_allowed_wrapper);
            final View blockView = rootView.findViewById(R.id.broadcast_country_filter_blocked_wrapper);
            // rootView is passed along with a mode flag: true from the allowed row, false from the
            // blocked row.
            allowedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CountryFilter.showInputDialog(owner, rootView, true);
                }
            });
            blockView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CountryFilter.showInputDialog(owner, rootView, false);
                }
            });
            CountryFilter.setupFilterViews(owner, rootView);
            builder.setView(rootView);
            // The listener fires on OK, on Cancel and on any other dismissal, so the chat list is
            // refreshed however the dialog closes.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Refresh the list once the dialog closes
                    owner.activity.screen.refreshChatList();
                }
            });
            // Showing a dialog for a finishing activity can fail with a window token error, so the
            // dialog is skipped in that case.
            if (!owner.activity.isFinishing()) {
                builder.create().show();
            }
        } catch (Exception e) {
            CrashReporter.report(e, true);
        }
    }
}
