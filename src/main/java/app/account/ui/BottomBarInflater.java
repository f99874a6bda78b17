/*
 * Runs on the UI thread after ProfileLoadTask posts it. It inflates the chat bottom bar into the
 * profile's bottom frame and attaches the page's ChatInputController to the root view for the
 * shown user. It then reveals the frame and posts ScrollHeightFixer, so the scroll view is resized
 * after the bar has been laid out.
 */
package app.account.ui;

import android.view.View;
import android.widget.FrameLayout;

import com.erra.dating.app.R;

import app.support.CrashReporter;

public class BottomBarInflater implements Runnable {

    public final ProfileLoadTask loadTask;

    public BottomBarInflater(ProfileLoadTask loadTask) {
        this.loadTask = loadTask;
    }

    @Override
    public void run() {
        try {
            FrameLayout bottomFrame = (FrameLayout) loadTask.rootView.findViewById(R.id.chat_bottom_frame);
            loadTask.profilePage.activity.getLayoutInflater().inflate(R.layout.chat_bottom_bar, bottomFrame);
            loadTask.profilePage.helper.attach(null, loadTask.rootView, loadTask.profilePage.userId);
            bottomFrame.setVisibility(View.VISIBLE);

            bottomFrame.post(new ScrollHeightFixer(this, bottomFrame));
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

}
