/*
 * Runs on the UI thread to request the shown user's small image with the "circle" option into the
 * same view observer, both reached through the posting runnable's ImageLoadCallback; failures are
 * reported, not thrown.
 */
package app.broadcast.ui;

import com.mobile.eris.activity.MainActivity;

import app.support.CrashReporter;

public class ApplyCircleImageRunnable implements Runnable
{
	public final app.broadcast.ui.PostToUiRunnable parent;

	public ApplyCircleImageRunnable(app.broadcast.ui.PostToUiRunnable parent)
	{
		this.parent = parent;
	}

	@Override
	public void run()
	{
		try
		{
			MainActivity.appManager.requestHelper.gifLoader.loadPersonImage(
				this.parent.parent.profile, "smallImage=true", this.parent.parent.observer, new String[]{"circle"}
			);
		}
		catch (Exception e)
		{
			CrashReporter.report(e, true);
		}
	}
}
