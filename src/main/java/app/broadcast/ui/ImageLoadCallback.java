/*
 * Reacts to the first bitmap load into a user's image view by scheduling a second, circular
 * small-image request through PostToUiRunnable and ApplyCircleImageRunnable. The tag stays set
 * afterwards, so later loads into that view skip this step.
 */
package app.broadcast.ui;

import android.graphics.Bitmap;
import android.os.Handler;

import com.mobile.eris.custom.ImageViewObserver;

import app.model.User;
import app.support.CrashReporter;

public class ImageLoadCallback implements ImageViewObserver.LoadListener
{
	public final BroadcastScreen holder;
	public final ImageViewObserver observer;
	public final User profile;

	public ImageLoadCallback(BroadcastScreen holder, ImageViewObserver observer, User profile)
	{
		this.holder = holder;
		this.observer = observer;
		this.profile = profile;
	}

	@Override
	public void onLoaded(Bitmap img)
	{
		try
		{
			// Also skipped when the user has no account id or it is -1.
			if (this.observer.getTag() == null && this.profile.accountId != null && this.profile.accountId.intValue() != -1)
			{
				// Tag the view so the circular preview is requested only once
				this.observer.setTag("mode-preview");
				// The Handler uses this thread's Looper and waits 1 ms; PostToUiRunnable then hops
				// to the activity's UI thread.
				new Handler().postDelayed(new PostToUiRunnable(this), 1);
			}
		}
		catch (Exception e)
		{
			CrashReporter.report(e, true);
		}
	}
}
