/*
 * Forces a dialog window to a fixed width and height when the dialog is shown, by writing both
 * into the given layout params and re-applying them to the window.
 */
package app.broadcast.ui;

import android.content.DialogInterface;
import android.view.Window;
import android.view.WindowManager;

import app.support.CrashReporter;

public class DialogFixedSizeListener implements
        DialogInterface.OnShowListener {

    /** Dialog width. */
    public final int width;
    /** Dialog height. */
    public final int height;
    /** layout params. */
    public final WindowManager.LayoutParams params;
    /** Dialog window. */
    public final Window window;

    /**
     * Called when a dialog is shown
     *
     * @param dialog
     *            The dialog which was shown.
     */
    @Override
    public void onShow(final DialogInterface dialog) {
        try {
            // Changing the params object alone does not resize the window; the setAttributes call
            // is what applies it. Failures are reported, not thrown.
            params.width = width;
            params.height = height;
            this.window.setAttributes(params);
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

    /**
     * The screen argument is ignored; only the params, size and window are kept.
     */
    public DialogFixedSizeListener(BroadcastScreen broadcastScreen,
            WindowManager.LayoutParams params, int width, int height, Window window) {
        this.params = params;
        this.width = width;
        this.height = height;
        this.window = window;
    }
}
