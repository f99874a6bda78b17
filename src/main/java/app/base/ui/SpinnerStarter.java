/*
 * Runs on the UI thread and shows the spinner only if progressWillStart is still set, so a hide
 * that arrived during the delay cancels it.
 */
package app.base.ui;

public class SpinnerStarter implements Runnable
{
    public final DelayedSpinner delayedSpinner;

    public SpinnerStarter(DelayedSpinner delayedSpinner)
    {
        this.delayedSpinner = delayedSpinner;
    }

    @Override
    public void run()
    {
        if(delayedSpinner.activity.progressWillStart)
            delayedSpinner.activity.showPopupProgressSpinner(delayedSpinner.liveStyle);
    }
}
