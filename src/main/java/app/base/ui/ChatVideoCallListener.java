/*
 * Click handler for the video option of the call type dialog: it sets the chat's call type to
 * "CRV", starts the call, then closes that dialog.
 */
package app.base.ui;

import android.view.View;

import com.mobile.eris.activity.ChatActivity;

public class ChatVideoCallListener implements View.OnClickListener {
    public final ChatActivity chat;

    public ChatVideoCallListener(ChatActivity activity) {
        this.chat = activity;
    }

    @Override
    public void onClick(View view) {
        chat.callType = "CRV";
        chat.startCall();
        chat.callTypeDialog.dismiss();
    }
}
