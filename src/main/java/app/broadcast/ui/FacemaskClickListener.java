package app.broadcast.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;

import app.support.CrashReporter;

public class FacemaskClickListener implements View.OnClickListener {

    public final View view;
    public final BroadcastScreen host;

    @Override
    public void onClick(View v) {

        // The owning dialog is stored as the view's tag. If any step throws, the dialog stays open
        // and the error is reported.
        try{
            // The effect controller is disabled and the view tagged "facemask" before the option
            // is highlighted.
            host.effectController.setEnabled(false);
            host.effectView.setTag("facemask");
            host.highlightOption(host.effectView, R.color.black_transparent_level4, 16);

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
