package app.broadcast.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;

import app.support.CrashReporter;

/**
 * Turns the face mask on, then closes the chooser dialog. The dialog must be stored as
 * anchorView's tag.
 */
public class FaceMaskClickListener implements View.OnClickListener {

    public final BroadcastScreen owner;
    public final View anchorView;

    public FaceMaskClickListener(BroadcastScreen owner, View anchorView) {
        this.owner = owner;
        this.anchorView = anchorView;
    }

    @Override
    public void onClick(View view) {
        try {
            owner.faceMaskToggle.setEnabled(true);
            owner.faceMaskView.setTag("facemask");
            owner.applyBackground(owner.faceMaskView, R.color.black_transparent_level4, 16);
            // If the tag is not an AlertDialog, the cast throws after the mask is already applied,
            // and the exception is reported.
            AlertDialog dialogBox = (AlertDialog) anchorView.getTag();
            dialogBox.dismiss();
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }
}
