/*
 * Hides the word-game dialog's root layout when the dialog is shown and attaches keyboard
 * listeners to the live video view.
 */
package app.broadcast.ui;

import android.content.DialogInterface;
import android.view.View;

import com.erra.dating.app.R;

public class KeyboardShowListener implements DialogInterface.OnShowListener {
    public final WordGameBroadcast dialog;


    public KeyboardShowListener(WordGameBroadcast dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        this.dialog.rootLayout.setVisibility(View.GONE);
        this.dialog.activity.attachKeyboardListeners(R.id.live_video_view);
    }
}
