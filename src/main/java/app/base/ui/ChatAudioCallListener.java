/*
 * Click handler for the audio option of the call type dialog: it sets the chat's call type to
 * "CRA", starts the call, then closes that dialog.
 */
package app.base.ui;

import android.view.View;

import com.mobile.eris.activity.ChatActivity;

public class ChatAudioCallListener implements View.OnClickListener {
    public final ChatActivity activity;

    public ChatAudioCallListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.callType = "CRA";
        activity.startCall();
        activity.callTypeDialog.dismiss();
    }
}
