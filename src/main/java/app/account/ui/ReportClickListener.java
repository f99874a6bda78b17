/*
 * Opens an abuse report dialog for the profile page's user, with "PR" passed as the report
 * argument on each click.
 */
package app.account.ui;

import android.view.View;

public class ReportClickListener implements View.OnClickListener {
    public final ProfilePage holder;

    public ReportClickListener(final ProfilePage holder) {
        super();

        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        AbuseReportDialog report = new AbuseReportDialog(holder.activity, holder.userId);
        report.showReportDialog("PR");
    }
}
