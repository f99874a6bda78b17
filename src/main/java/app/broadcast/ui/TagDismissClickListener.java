/*
 * Click handler that runs BroadcastScreen.handleOptionClick for the host and then dismisses the
 * AlertDialog stored as the view's tag. If the tag is not an AlertDialog, the cast throws after
 * the option has run, and the error is reported.
 */
package app.broadcast.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.support.CrashReporter;

public class TagDismissClickListener implements View.OnClickListener {

    public final BroadcastScreen dialogHost;
    public final View view;

    @Override
    public void onClick(View v) {

        try{

            BroadcastScreen.handleOptionClick(dialogHost);
            ((AlertDialog)view.getTag()).dismiss();

        }catch (Exception ex){
            CrashReporter.instance.report(ex, true);
        }
    }

    public TagDismissClickListener(BroadcastScreen dialogHost, View view){
        this.dialogHost = dialogHost;
        this.view = view;
    }
}
