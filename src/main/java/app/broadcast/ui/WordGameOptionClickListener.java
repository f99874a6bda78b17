/*
 * Click handler for a word game option: closes the AlertDialog stored in the dialog view's tag
 * and, if the current user hosts the word game, opens the definition dialog.
 */
package app.broadcast.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.support.CrashReporter;

public class WordGameOptionClickListener implements View.OnClickListener {

    public final View dialogView;
    public final BroadcastScreen dialogHost;

    public WordGameOptionClickListener(BroadcastScreen or, View d)
    {
        this.dialogView = d;
        this.dialogHost = or;
    }


    @Override
    public void onClick(View present) {

        try {

            // The tag must already hold the AlertDialog; any failure is reported instead of
            // crashing.
            AlertDialog ad = (AlertDialog)dialogView.getTag();
            ad.dismiss();

            WordGameBroadcast wgb = dialogHost.getWordGame();
            if(wgb.isHost) {
                wgb.showDefinitionDialog();
            }

        }catch(Throwable e) {
            CrashReporter.report(e, true);
        }

    }
}
