/*
 * Posted with a delay by BaseActivity, it moves onto the activity's UI thread and hands its
 * live-style flag to SpinnerStarter.
 */
package app.base.ui;

public class DelayedSpinner implements Runnable
{
    public final BaseActivity activity;
    public final boolean liveStyle;

    public DelayedSpinner(BaseActivity activity, boolean liveStyle) {
        this.activity = activity;
        this.liveStyle = liveStyle;
    }

    @Override
    public void run()
    {
        activity.runOnUiThread(new SpinnerStarter(this));
    }
}
