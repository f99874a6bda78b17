/*
 * Result callback for a chat request: on success it has the chat refresh the given contact menu
 * item, and on failure it does nothing, so the item stays as it was.
 */
package app.base.ui;

import android.view.MenuItem;

import com.mobile.eris.activity.ChatActivity;

import app.api.mapper.ResultCallback;

public class ChatMenuItemCallbackB implements ResultCallback {
    public final ChatActivity chat;
    public final MenuItem item;

    public ChatMenuItemCallbackB(ChatActivity chat, MenuItem item) {
        this.chat = chat;
        this.item = item;
    }

    @Override
    public void onFailed(Object... params) {

    }

    @Override
    public void onSuccesfull(Object... params) {
        chat.updateContactMenuItem(item);
    }
}
