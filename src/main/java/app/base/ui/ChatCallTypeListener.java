/*
 * Shows a dialog in which the user picks a video or an audio call for the current chat. The dialog
 * is inflated from the call type layout, and its two option rows get ChatVideoCallListener and
 * ChatAudioCallListener. The result is stored in the chat's callTypeDialog field, which those two
 * listeners dismiss after starting a call.
 */
package app.base.ui;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;
import com.mobile.eris.activity.ChatActivity;

import app.support.CrashReporter;

public class ChatCallTypeListener implements View.OnClickListener {
    public final ChatActivity chat;

    public ChatCallTypeListener(ChatActivity chat) {
        this.chat = chat;
    }

    @Override
    public void onClick(View view) {
        try {
            // the call type dialog is built once and reused
            if (chat.callTypeDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(chat, R.style.RoundedDialog);
                View dialogView = chat.getViewFromLayout(R.layout.media_call_type, null);
                LinearLayout videoLayout = dialogView.findViewById(R.id.media_call_type_video);
                LinearLayout audioLayout = dialogView.findViewById(R.id.media_call_type_audio);
                videoLayout.setOnClickListener(new ChatVideoCallListener(chat));
                audioLayout.setOnClickListener(new ChatAudioCallListener(chat));
                builder.setView(dialogView);
                // Storing the dialog on the activity lets later clicks skip the build step and
                // gives the option listeners the dialog they dismiss.
                chat.callTypeDialog = builder.create();
            }
            chat.callTypeDialog.show();
        } catch (Throwable ex) {
            CrashReporter.instance.report(ex, true);
        }
    }
}
