/*
 * Caps a dialog's content height when the dialog is shown: a view measured taller than maxHeight
 * gets its layout height set to maxHeight, and shorter views are left alone.
 */
package app.broadcast.ui;

import android.content.DialogInterface;
import android.view.View;

import app.support.CrashReporter;

public class DialogHeightListener implements DialogInterface.OnShowListener {
    public final View view;
    public final int maxHeight;

    public DialogHeightListener(WordGameBroadcast dialog, View view, int maxHeight) {
        this.view = view;
        this.maxHeight = maxHeight;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        try {
            if (view.getMeasuredHeight() > maxHeight) {
                view.getLayoutParams().height = maxHeight;
                // Setting the params again makes the height change take effect.
                view.setLayoutParams(view.getLayoutParams());
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }
}
