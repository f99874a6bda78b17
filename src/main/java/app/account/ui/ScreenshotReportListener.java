/*
 * Send button of the screenshot preview: it closes the dialog, then passes the bitmap it was built
 * with to the report's reportWithScreenshot, which saves and uploads it.
 */
package app.account.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;

public class ScreenshotReportListener implements DialogInterface.OnClickListener {

    public final AbuseReportDialog report;
    public final Bitmap screenshot;

    public ScreenshotReportListener(AbuseReportDialog report, Bitmap screenshot) {
        this.report = report;
        this.screenshot = screenshot;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        report.reportWithScreenshot(screenshot);
    }
}
