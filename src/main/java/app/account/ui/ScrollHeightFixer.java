/*
 * Sizes the profile scroll view so that it ends where the bottom bar begins. It runs posted to the
 * bottom frame, after that frame has been laid out, so the frame's measured height is known.
 */
package app.account.ui;

import android.graphics.Point;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.erra.dating.app.R;

import app.image.LayoutUtils;
import app.support.CrashReporter;

public class ScrollHeightFixer implements Runnable {

    public final BottomBarInflater inflater;
    public final FrameLayout layout;

    public ScrollHeightFixer(BottomBarInflater inflater, FrameLayout layout) {
        this.inflater = inflater;
        this.layout = layout;
    }

    @Override
    public void run() {
        try {
            ScrollView scrollView = (ScrollView) inflater.loadTask.rootView.findViewById(R.id.profile_scrollview);
            if (scrollView.getLayoutParams() != null) {
                Point point = LayoutUtils.getScreenSize(inflater.loadTask.profilePage.activity);
                // Screen height minus bar height: a 1920-pixel screen and a 150-pixel bar leave
                // 1770 pixels for the scroll view.
                scrollView.getLayoutParams().height = point.y - layout.getMeasuredHeight();
                scrollView.invalidate();
            }
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, false);
        }
    }

}
