/*
 * Opens the profile screen for the person in the chat. If that profile is the current user, or the
 * chat is blocked, the click does nothing.
 */
package app.base.ui;

import android.content.Intent;
import android.view.View;

import com.mobile.eris.activity.ChatActivity;
import com.mobile.eris.activity.ProfileActivity;

import app.support.SessionManager;

public class ChatOpenProfileListener implements View.OnClickListener {
    public final ChatActivity chat;
    public final ChatActivity chatContext;

    public ChatOpenProfileListener(ChatActivity chat, ChatActivity chatContext) {
        this.chat = chat;
        this.chatContext = chatContext;
    }

    @Override
    public void onClick(View view) {
        if (!chat.profile.isCurrentUser() && !chat.isBlocked()) {
            // The intent is built from chatContext but started from chat.
            Intent intent = new Intent(chatContext, ProfileActivity.class);
            // Only the id is put in the intent; the profile object itself is handed over through
            // the session cache under the "PERSON" key.
            intent.putExtra("PROFILE_ID", chat.profile.userId);
            SessionManager.getInstance().cache.put("PERSON", chat.profile);
            chat.startActivity(intent);
        }
    }
}
