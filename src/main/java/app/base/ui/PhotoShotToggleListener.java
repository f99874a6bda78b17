/*
 * Click handler that calls restartCamera(true) on the photo-shot activity. The activity decides
 * what the flag changes, and no exception handling wraps the call.
 */
package app.base.ui;

import android.view.View;

import com.mobile.eris.activity.PhotoShotActivity;

/**
 * Class : PhotoShotToggleListener.
 */
public class PhotoShotToggleListener implements View.OnClickListener {
    public final PhotoShotActivity activity;

    public PhotoShotToggleListener(PhotoShotActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.restartCamera(true);
    }
}
