/*
 * Listens for the first image delivered to a profile photo view and, when the profile has an
 * accountId other than null or -1, schedules a second load of the same photo. The view's tag marks
 * that first delivery, so later image changes on the same observer do nothing. The reload travels
 * through PreviewPostTask and PreviewLoader to the UI thread.
 */
package app.account.ui;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;

import com.mobile.eris.custom.ImageViewObserver;

import app.model.User;
import app.support.CrashReporter;

public class PhotoLoadCallback implements ImageViewObserver.ImageChangeListener {

    public final ProfilePage profilePage;
    public final ImageViewObserver observer;
    public final User user;
    public final Point point;

    public PhotoLoadCallback(ProfilePage profilePage, ImageViewObserver observer, User user, Point point) {
        this.profilePage = profilePage;
        this.observer = observer;
        this.user = user;
        this.point = point;
    }

    @Override
    public void onImageChanged(Bitmap bitmap) {
        try {
            if (observer.getTag() == null) {
                if (profilePage.profile.accountId != null && profilePage.profile.accountId != -1) {

                    // this tag is to prevent duplication
                    observer.setTag("mode-preview");

                    // load the photo again, without the preview parameter, right after the preview is shown
                    Handler handler = new Handler();
                    handler.postDelayed(new PreviewPostTask(this), 1);
                }
            }
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }
}
