/*
 * Confirms buying the letter at a stored position in the word game, then closes the dialog kept as
 * the stored view's tag.
 */
package app.broadcast.ui;

import android.app.Dialog;
import android.view.View;

import app.support.CrashReporter;

public class ItemActionClickListener implements View.OnClickListener {
    public final WordGameBroadcast owner;
    public final int position;
    public final View view;

    public ItemActionClickListener(WordGameBroadcast owner, int position, View view) {
        this.owner = owner;
        this.position = position;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        try {
            // If confirmBuyLetter throws, the dismiss below is skipped and the dialog stays open;
            // the view's tag must be the Dialog for the cast to succeed.
            owner.confirmBuyLetter(position);
            ((Dialog) view.getTag()).dismiss();    // Dismiss the Alert Dialog
        } catch (Exception e) {
            CrashReporter.report(e, true);
        }
    }

}
