package app.socket;

import com.mobile.eris.activity.ChatActivity;
import com.mobile.eris.socket.WebSocket;

import app.support.CrashReporter;

/**
 * A message from the partner arrived in the open chat: the typing hint ends and the chat list is
 * refreshed and scrolled to the new message.
 */
public class ChatReloadTask implements Runnable {
    public final WebSocket socket;
    public final ChatActivity chatActivity;
    public final String name;

    public ChatReloadTask(WebSocket socket, ChatActivity chatActivity, String name) {
        this.socket = socket;
        this.chatActivity = chatActivity;
        this.name = name;
    }

    @Override
    public void run() {
        try {
            chatActivity.updateLastSeen(false, name);
            if (chatActivity.loader != null) {
                chatActivity.loader.refreshChat(true);
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, false);
        }
    }
}
