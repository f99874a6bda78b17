/*
 * Bridges the delayed Handler callback to the activity's UI thread, where PreviewLoader reloads
 * the photo.
 */
package app.account.ui;

public class PreviewPostTask implements Runnable {

    public final PhotoLoadCallback callback;

    public PreviewPostTask(PhotoLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.profilePage.activity.runOnUiThread(new PreviewLoader(this));
    }

}
