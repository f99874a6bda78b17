package app.socket;

import com.mobile.eris.activity.ChatActivity;
import com.mobile.eris.socket.WebSocket;

import app.model.Account;
import app.support.CrashReporter;

/**
 * Appends a message received over the socket to the open chat.
 */
public class MessageDisplayTask implements Runnable {
    public final WebSocket socket;
    public final ChatActivity chatActivity;
    public final Account message;

    public MessageDisplayTask(WebSocket socket, ChatActivity chatActivity, Account message) {
        this.socket = socket;
        this.chatActivity = chatActivity;
        this.message = message;
    }

    /** Without a chat panel (the chat is still loading) the message is left to the next load. */
    @Override
    public void run() {
        try {
            if (chatActivity.loader != null) {
                chatActivity.loader.appendMessage(message);
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, false);
        }
    }
}
