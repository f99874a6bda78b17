package app.broadcast.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;

import app.support.CrashReporter;

/**
 * Turns the face mask on, then closes the chooser dialog. The dialog must be stored as the view's
 * tag.
 */
public class FacemaskClickListener implements View.OnClickListener {

    public final View view;
    public final BroadcastScreen host;

    @Override
    public void onClick(View v) {

        // The owning dialog is stored as the view's tag. If the tag is not an AlertDialog, the cast
        // throws after the mask is already applied, and the error is reported.
        try{
            // The face mask toggle is enabled and the view tagged "facemask" before it is shown.
            host.faceMaskToggle.setEnabled(true);
            host.faceMaskView.setTag("facemask");
            host.showInfoView(host.faceMaskView, R.color.black_transparent_level4, 16);

            ((AlertDialog)view.getTag()).dismiss();

        }catch (Exception ex){
            CrashReporter.instance.report(ex, true);
        }
    }

    public FacemaskClickListener(BroadcastScreen host, View view){
        this.host = host;
        this.view = view;
    }
}
