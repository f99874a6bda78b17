/*
 * Builds and runs the abuse report flow for one profile. showReportDialog builds the reason
 * spinner and comment box through buildReasonView. On confirm it either captures a live-broadcast
 * screenshot and previews it with showScreenshotReport, or queues request 17, whose URL
 * onPreExecute builds from the shared fields. The spinner listener keeps selectedReason in step
 * with the user's choice, and the preview's Send button ends in reportWithScreenshot, which saves
 * and uploads the bitmap. reasonSpinner, commentField and selectedReason are set in
 * buildReasonView and read by every later step, so it has to run first.
 */
package app.account.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.activity.MainActivity;

import app.api.mapper.ActivityStack;
import app.api.mapper.AppState;
import app.base.ui.BaseActivity;
import app.image.ImageLoader;
import app.image.LayoutUtils;
import app.image.PhotoPicker;
import app.media.MediaDownloader;
import app.model.AbuseReason;
import app.model.ServerResult;
import app.network.RequestListener;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.SessionManager;
import app.support.StringUtils;
import app.util.Util;

import java.io.File;
import java.io.FileOutputStream;

public class AbuseReportDialog implements RequestListener, AdapterView.OnItemSelectedListener {

    public Spinner reasonSpinner;
    public EditText commentField = null;
    public Long profileId = null;
    /**
     * Reason the report is filed under. buildReasonView may preset it from the source code, and
     * onItemSelected overwrites it whenever the spinner picks an item. While it is null,
     * onPreExecute builds no URL.
     */
    public AbuseReason selectedReason = null;
    public BaseActivity activity;

    public AbuseReportDialog(BaseActivity session, Long profileId) {
        this.activity = session;
        this.profileId = profileId;
    }

    /**
     * Source codes "PR", "LP" and "LB" preselect the reasons "ABC", "STN" and "AFS"; any other
     * source leaves selectedReason as it was and the spinner at index 0. The spinner adapter is
     * built over the same AppState.instance.settings.albumList that the index is counted in, so
     * the index lines up with the adapter position.
     */
    public final View buildReasonView(String source) {
        LinearLayout reasonLayout = new LinearLayout(activity);
        reasonLayout.setOrientation(LinearLayout.VERTICAL);

        reasonSpinner = new Spinner(activity);
        reasonSpinner.setId(AppUtils.nextRequestId());
        if ("PR".equals(source)) {
            selectedReason = findReason("ABC");
        } else if ("LP".equals(source)) {
            selectedReason = findReason("STN");
        } else if ("LB".equals(source)) {
            selectedReason = findReason("AFS");
        }
        // Init spinner selection
        int selectedIndex = 0;
        // Counts entries up to the one whose code matches the preselected reason. Example: with
        // codes [ABC, STN, AFS] and STN preselected, the loop breaks with selectedIndex 1.
        if (selectedReason != null && selectedReason.code != null) {
            for (AbuseReason item : AppState.instance.settings.albumList) {
                if (selectedReason.code.equals(item.code)) break;
                selectedIndex++;
            }
        }
        // Create the adapter
        ArrayAdapter<AbuseReason> adapter = new ArrayAdapter<AbuseReason>(activity, android.R.layout.simple_spinner_item, AppState.instance.settings.albumList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reasonSpinner.setAdapter(adapter);
        reasonSpinner.setOnItemSelectedListener(this);
        reasonSpinner.setSelection(selectedIndex);
        reasonLayout.addView(reasonSpinner);

        commentField = new EditText(activity);
        commentField.setId(AppUtils.nextRequestId());
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        reasonLayout.addView(commentField);

        // 15 dp converted to pixels for the device density insets both the spinner and the comment
        // box from the dialog's left and right edges.
        int fieldSidePadding = LayoutUtils.dpToPx(activity, 15);
        reasonLayout.setPadding(fieldSidePadding, 0, fieldSidePadding, 0);

        return reasonLayout;
    }

    /**
     * Returns the first albumList entry when no code matches, so a non-empty list always yields a
     * reason and an empty list throws. code must not be null, since equals is called on it.
     */
    public final AbuseReason findReason(String code) {
        for (AbuseReason option : AppState.instance.settings.albumList) {
            if (code.equals(option.code)) return option;
        }
        return AppState.instance.settings.albumList.get(0);
    }

    public void showReportDialog(final String source) {
        try {
            // The main activity is fetched once here and captured by the report listener below,
            // which uses it to queue the plain report request.
            final MainActivity mainActivity = SessionManager.getInstance().activity;
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.RoundedDialog);
            // Set title
            alertDialogBuilder.setTitle(StringUtils.getString(R.string.profile_menu_report_abuse));
            // reason layout
            View reasonLayout = buildReasonView(source);
            alertDialogBuilder.setView(reasonLayout);

            // set positive button: report
            DialogInterface.OnClickListener reportListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    Bitmap screenshot = null;
                    try {
                        // A screenshot is taken only for the live-broadcast source "LP" whose
                        // reason is unset or "STN", and only while the top activity is a
                        // LiveVideoBroadcastActivity; captureBitmap is given the reported profile
                        // id.
                        if ("LP".equals(source)) {
                            if (selectedReason == null || "STN".equals(selectedReason.code)) {
                                BaseActivity appView = ActivityStack.instance.getCurrentActivity();
                                if (appView instanceof LiveVideoBroadcastActivity) {
                                    screenshot = ((LiveVideoBroadcastActivity) appView).captureBitmap(profileId, false);
                                }
                            }
                        }
                        // With a screenshot the user sees a preview first and sending happens from
                        // there. Otherwise request 17 goes out at once, with this dialog as
                        // listener so onPreExecute supplies its URL.
                        if (screenshot != null) {
                            showScreenshotReport(AbuseReportDialog.this, screenshot);
                        } else {
                            mainActivity.appManager.requestHelper.executeTask(AbuseReportDialog.this, 17, true);
                        }
                    } catch (Throwable e) {
                        CrashReporter.instance.report(e, true);
                    }
                }
            };
            alertDialogBuilder.setPositiveButton(StringUtils.getString(R.string.profile_menu_report_abuse), reportListener);

            // set negative button: cancel
            DialogInterface.OnClickListener backListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        dialog.dismiss();
                    } catch (Throwable t) {
                        CrashReporter.instance.report(t, true);
                    }
                }
            };
            alertDialogBuilder.setNegativeButton(StringUtils.getString(R.string.general_cancel), backListener);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } catch (Throwable t) {
            // A failure while building or showing the dialog is reported to CrashReporter and not
            // thrown to the caller.
            CrashReporter.instance.report(t, true);
        }
    }

    @Override
    public String onPreExecute(MainActivity activity, int requestId, Object... params) {
        // Only request 17 with a chosen reason yields a URL; any other id, or no reason, returns
        // null.
        if (requestId == 17 && selectedReason != null) {
            StringBuilder url = new StringBuilder();
            Util.appendFormattedAndString(R.string.server_profile_report, new Object[0], url, "?accountId=");
            // The query is built by plain concatenation, so every & in the comment becomes ^ to
            // keep the text from splitting into extra parameters. Example: the comment "spam &
            // ads" is sent as comment=spam ^ ads.
            return url.append(AppState.instance.cache.userId).append("&profileId=").append(profileId)
                    .append("&comment=").append(String.valueOf(commentField.getText()).replaceAll("\\&", "\\^")).append("&abuseType=").append(selectedReason.code)
                    .append("&lang=").append(AppState.instance.cache.language).toString();
        }
        return null;
    }

    /**
     * Static and takes the dialog instance, whose selectedReason label and comment text it reads,
     * so both must be set before it is called.
     */
    public static void showScreenshotReport(AbuseReportDialog report, Bitmap screenshot) {
        LayoutInflater inflater = report.activity.getLayoutInflater();
        View reportLayout = inflater.inflate(R.layout.broadcast_reporter_view, null);
        ImageView screenshotContainer = (ImageView) reportLayout.findViewById(R.id.broadcast_reporter_screenshot);
        TextView reasonView = (TextView) reportLayout.findViewById(R.id.broadcast_reporter_reason);
        TextView descView = (TextView) reportLayout.findViewById(R.id.broadcast_reporter_description);
        screenshotContainer.setImageBitmap(screenshot);
        Point screenSize = LayoutUtils.getScreenSize(report.activity);
        // The preview is sized to 90% of screen width and 70% of screen height, rounded; on a
        // 1080×1920 screen that is 972×1344 px. Writing the params back with setLayoutParams makes
        // the view apply the new size.
        screenshotContainer.getLayoutParams().width = (int) Math.round(screenSize.x * 0.9);
        screenshotContainer.getLayoutParams().height = (int) Math.round(screenSize.y * 0.7);
        screenshotContainer.setLayoutParams(screenshotContainer.getLayoutParams());
        reasonView.setText(report.selectedReason.label);
        // The description line is hidden completely when the comment is null, empty or blank,
        // rather than shown as an empty label.
        if (report.commentField.getText() == null || StringUtils.isBlank(report.commentField.getText().toString())) {
            descView.setVisibility(View.GONE);
        } else {
            descView.setText(report.commentField.getText().toString());
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(report.activity, R.style.RoundedDialogNoTitle);
        alertDialogBuilder.setView(reportLayout);

        // Send passes this same bitmap on to reportWithScreenshot through
        // ScreenshotReportListener; Cancel only dismisses.
        alertDialogBuilder.setPositiveButton(StringUtils.getString(R.string.general_send), new ScreenshotReportListener(report, screenshot));
        alertDialogBuilder.setNegativeButton(StringUtils.getString(R.string.general_cancel), new DismissClickListener(report));

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void reportWithScreenshot(Bitmap screenshot) {
        // First save the screenshot
        try {
            // The bitmap is written as PNG to a temp file; PNG is lossless, so the quality value
            // 100 has no effect. try-with-resources closes the stream even if compress throws.
            // That failure is reported, and the upload below still runs with the file path.
            File screenFile = PhotoPicker.createTempFile(activity, "live_screenshot");
            ImageLoader imageLoader = ImageLoader.instance;
            try (FileOutputStream stream = new FileOutputStream(screenFile)) {
                screenshot.compress(Bitmap.CompressFormat.PNG, 100, stream);
            } catch (Exception e) {
                CrashReporter.instance.report(e, false);
            }
            // Request to send the screenshot to admins
            StringBuilder paramsXml = new StringBuilder()
                    .append("<profileId>").append(profileId).append("</profileId>")
                    .append("<comment>").append(TextUtils.htmlEncode(String.valueOf(commentField.getText()))).append("</comment>")
                    .append("<abuseType>").append(selectedReason.code).append("</abuseType>");
            // The report fields travel as an XML fragment. Its comment is HTML-encoded so
            // characters such as < and & cannot break the markup.
            MediaDownloader downloader = new MediaDownloader();
            // The saved file path, the "BSS" tag, the current time and the XML fragment go to
            // MediaDownloader.removeMedia, with a ToastCompletionCallback on this dialog for the
            // outcome.
            downloader.removeMedia(new ToastCompletionCallback(this), AppState.instance.cache.userId,
                    screenFile.getAbsolutePath(), "BSS", DateUtils.currentTimeMillis(), null, paramsXml.toString());
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Keeps selectedReason in step with the spinner; onPreExecute, showScreenshotReport and
        // reportWithScreenshot all read it.
        selectedReason = (AbuseReason) parent.getItemAtPosition(position);
    }

    /**
     * The last chosen reason stays in place when nothing is selected.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapter) {
    }

    /**
     * The reply to request 17 is not inspected, so nothing is shown or changed after the report is
     * sent.
     */
    @Override
    public void onPostExecute(MainActivity activity, int requestId, ServerResult result) {
    }
}
