/*
 * Dismisses the rating dialog and starts the in-app review flow through a Play Core ReviewManager
 * bound to the stored activity. The request result goes to ReviewFlowListener together with the
 * manager and activity.
 */
package app.notification;

import android.content.DialogInterface;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import app.base.ui.BaseActivity;
import app.support.CrashReporter;

public class RequestReviewListener implements DialogInterface.OnClickListener
{
    public final AppPromptDialogs dialogs;
    public final BaseActivity activity;

    public RequestReviewListener(AppPromptDialogs dialogs, BaseActivity activity)
    {
        this.dialogs = dialogs;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        AppPromptDialogs dp = dialogs;
        // Dismissed before the request, so the dialog closes even if creating the manager or
        // requesting the flow throws.
        dp.ratingDialog.dismiss();
        try {
            ReviewManager manager = ReviewManagerFactory.create(activity);
            // requestReviewFlow is asynchronous: this handler returns at once and the completion
            // listener runs later.
            manager.requestReviewFlow().addOnCompleteListener(new ReviewFlowListener(dialogs, manager, activity));
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }
}
