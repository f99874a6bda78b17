package app.socket;

import com.mobile.eris.activity.ChatActivity;
import com.mobile.eris.socket.WebSocket;

import app.support.CrashReporter;

/**
 * The chat partner is typing (socket type 30): the open chat shows the typing hint with the
 * typer's name in place of the last-seen line.
 */
public class ChatRefreshTask implements Runnable {
    public final WebSocket socket;
    public final ChatActivity chatActivity;
    public final String name;

    public ChatRefreshTask(WebSocket socket, ChatActivity chatActivity, String name) {
        this.socket = socket;
        this.chatActivity = chatActivity;
        this.name = name;
    }

    @Override
    public void run() {
        try {
            chatActivity.updateLastSeen(true, name);
        } catch (Exception e) {
            CrashReporter.instance.report(e, false);
        }
    }
}
