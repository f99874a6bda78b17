/*
 * Completion handler for the launched in-app review flow. When the task is null or did not
 * succeed, it opens the store page through the prompt dialogs with the stored activity; a
 * successful flow triggers nothing further. A null dialogs holder throws before the task is
 * inspected.
 */
package app.notification;

import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

import app.base.ui.BaseActivity;

import java.util.Objects;

/**
 * Class : ReviewFallbackListener.
 */
public final class ReviewFallbackListener implements OnCompleteListener {
    public final AppPromptDialogs listener;
    public final BaseActivity request;

    public ReviewFallbackListener(AppPromptDialogs listener, BaseActivity request) {
        this.listener = listener;
        this.request = request;
    }

    @Override
    public final void onComplete(Task task) {
        AppPromptDialogs localAppPromptDialogs = listener;
        BaseActivity localActive = request;
        Objects.requireNonNull(localAppPromptDialogs);
        if (!(task != null && task.isSuccessful())) {
            localAppPromptDialogs.openStorePage(localActive);
        }
    }
}
