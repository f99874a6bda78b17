package app.socket;

import com.mobile.eris.activity.ChatActivity;
import com.mobile.eris.socket.WebSocket;

import app.support.CrashReporter;

/**
 * Posted 10 seconds after a typing event: the typing hint gives way to the last-seen line again.
 */
public class ChatUiPostTask implements Runnable {
    public final WebSocket socket;
    public final ChatActivity chatActivity;
    public final String name;

    public ChatUiPostTask(WebSocket socket, ChatActivity chatActivity, String name) {
        this.socket = socket;
        this.chatActivity = chatActivity;
        this.name = name;
    }

    /** Nothing is done once the chat screen is closing. */
    @Override
    public void run() {
        try {
            if (!chatActivity.isFinishing()) {
                chatActivity.updateLastSeen(false, name);
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, false);
        }
    }
}
