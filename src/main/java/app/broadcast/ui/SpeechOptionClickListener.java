/*
 * Dialog option that starts speech-to-text input for the broadcast chat and then closes the option
 * dialog.
 */
package app.broadcast.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.chat.photo.ChatInputController;
import app.support.CrashReporter;

public class SpeechOptionClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        try {
            // The ChatInputController is created lazily on first use and kept on the screen for
            // later taps.
            if (screen.chatInputController == null) {
                screen.chatInputController = new ChatInputController();
            }
            // keepOpen is set before the speech input starts.
            screen.activity.keepOpen = true;
            screen.chatInputController.startSpeechToText();
            // The dialog view's tag must hold its AlertDialog. If startSpeechToText throws, the
            // dialog stays open and the error is reported.
            AlertDialog dialog = (AlertDialog) dialogView.getTag();
            dialog.dismiss();
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }

    }

    public SpeechOptionClickListener(BroadcastScreen broadcastScreen, View dialogView) {
        this.screen=broadcastScreen;
        this.dialogView=dialogView;
    }

    public final BroadcastScreen screen;
    public final View dialogView;
}
