/*
 * When the user accepts the ask-rating prompt, shows the full rating dialog on the current
 * activity. Yes is wired to RequestReviewListener, Later to DismissRatingListener and the neutral
 * button to DisableRatingListener. The dialog is stored in the shared ratingDialog field, which
 * those listeners then dismiss.
 */
package app.notification;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;

import app.api.mapper.ActivityStack;
import app.base.ui.BaseActivity;
import app.support.CrashReporter;
import app.support.StringUtils;

public class RatingPromptListener implements DialogInterface.OnClickListener {
    public final AppPromptDialogs dialogs;

    public RatingPromptListener(AppPromptDialogs dialogs)
    {
        this.dialogs = dialogs;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        AppPromptDialogs dp = dialogs;
        try {
            final BaseActivity activity = ActivityStack.instance.getCurrentActivity();
            // With no current activity no rating dialog appears, though the prompt below is still
            // dismissed.
            if (activity != null) {
                // The rating dialog is reused while its activity stays current. Its view and buttons
                // stay bound to the activity that built it, so it is rebuilt for a new activity.
                if (dp.ratingDialog == null || dp.ratingDialog.getOwnerActivity() != activity) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RoundedDialog);
                    builder.setView(activity.getViewFromLayout(R.layout.app_rating, null));
                    builder.setPositiveButton(StringUtils.getString(R.string.general_yes), new RequestReviewListener(dialogs, activity)).setNegativeButton(StringUtils.getString(R.string.general_later), new DismissRatingListener(dialogs));
                    builder.setNeutralButton(StringUtils.getString(R.string.general_donotshowagain), new DisableRatingListener(dialogs));
                    dp.ratingDialog = builder.create();
                    // The reuse check above compares against this recorded owner.
                    dp.ratingDialog.setOwnerActivity(activity);
                }
                if (!activity.isFinishing())
                    dp.ratingDialog.show();
            }
        } catch (Throwable t) {
            CrashReporter.instance.report(t, true);
        }
        // This runs outside the try, so the prompt closes even when building or showing the rating
        // dialog failed.
        dp.askRatingDialog.dismiss();
    }
}
