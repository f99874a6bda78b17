/*
 * Completion handler for the review-info request. On success it launches the in-app review flow
 * with the returned ReviewInfo and chains a ReviewFallbackListener onto the launch. As a result,
 * both a failed request and a failed launch end on the store page. Exceptions raised while
 * handling the result are reported to the crash reporter.
 */
package app.notification;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

import app.base.ui.BaseActivity;
import app.support.CrashReporter;

import java.util.Objects;

/**
 * Class : ReviewFlowListener.
 */
public final class ReviewFlowListener implements OnCompleteListener {
    public final AppPromptDialogs listener;
    public final com.google.android.play.core.review.ReviewManager reviewManager;
    public final BaseActivity request;

    // Launches the in-app review on success, otherwise falls back to the store page
    @Override
    public final void onComplete(Task task) {
        AppPromptDialogs localAppPromptDialogs = listener;
        ReviewManager localManager = reviewManager;
        BaseActivity localActive = request;
        Objects.requireNonNull(localAppPromptDialogs);
        try {
            if (task.isSuccessful()) {
                // The cast relies on this listener being attached to the review-info request,
                // whose result is a ReviewInfo.
                ReviewInfo reviewInfo = (ReviewInfo) task.getResult();
                localManager.launchReviewFlow(localActive, reviewInfo).addOnCompleteListener(new ReviewFallbackListener(localAppPromptDialogs, localActive));
            } else {
                localAppPromptDialogs.openStorePage(localActive);
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }

    }

    public ReviewFlowListener(AppPromptDialogs listener, ReviewManager reviewManager, BaseActivity request) {
        this.listener = listener;
        this.reviewManager = reviewManager;
        this.request = request;
    }
}
