/*
 * Moves the circle-image request onto the screen activity's UI thread with runOnUiThread.
 */
package app.broadcast.ui;

public class PostToUiRunnable implements Runnable
{
	public final ImageLoadCallback parent;

	public PostToUiRunnable(ImageLoadCallback parent)
	{
		this.parent = parent;
	}

	@Override
	public void run()
	{
		this.parent.holder.activity.runOnUiThread(new ApplyCircleImageRunnable(this));
	}
}
