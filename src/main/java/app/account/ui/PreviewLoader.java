/*
 * Reloads the callback's user photo into the same observer with an empty query string, where the
 * first load passed mobileApp=true. It keeps the bitmap mode, the profilePage style and the target
 * size from the stored point.
 */
package app.account.ui;

import app.support.CrashReporter;
import app.support.SessionManager;

public class PreviewLoader implements Runnable {

    public final PreviewPostTask task;

    public PreviewLoader(PreviewPostTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            SessionManager.getInstance().activity.appManager.requestHelper.gifLoader.loadPersonImage(task.callback.user, "", task.callback.observer, new String[]{"loadAsBitmap", "profilePage", String.valueOf(task.callback.point.x), String.valueOf(task.callback.point.y)});
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

}
