/*
 * Submits a report from a spinner dialog. It wraps the chosen option in the event payload, sends
 * it as event 433 to the reported user, and closes the dialog stored in the button's tag.
 */
package app.broadcast.ui;

import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import app.model.User;
import app.support.CrashReporter;

public class ReportSubmitClickListener implements View.OnClickListener {
    public final AppCompatButton button;
    public final User userInfo;
    public final Spinner spinner;
    public final String[] options;
    public final BroadcastScreen controller;

    public ReportSubmitClickListener(BroadcastScreen broadcastScreen, String[] options, Spinner spinner, User user, AppCompatButton confirmation) {
        controller = broadcastScreen;
        this.options = options;
        this.spinner = spinner;
        userInfo = user;
        button = confirmation;
    }

    @Override
    public void onClick(View v) {
        try {
            // For example, the option "spam" yields
            // "<r_trialCount>spam</r_trialCount><r_stage>S</r_stage>".
            String selectedValue = options[spinner.getSelectedItemPosition()];
            String reports = "<r_trialCount>" + selectedValue + "</r_trialCount>";
            String ratings = reports + "<r_stage>S</r_stage>";
            controller.apiClient.dispatchEvent(userInfo.userId, ratings, 433);
            // The tag check guards against a button that has no dialog attached.
            if (button.getTag() != null && button.getTag() instanceof AlertDialog) {
                ((AlertDialog) button.getTag()).dismiss();
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }
}
