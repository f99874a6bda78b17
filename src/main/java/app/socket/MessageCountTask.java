package app.socket;

import com.mobile.eris.socket.WebSocket;

import app.api.mapper.AppState;
import app.model.BadgeCounts;
import app.notification.BadgeCounter;
import app.notification.NotificationHandler;
import app.support.CrashReporter;

/**
 * Counts a chat message that arrived over the socket outside its open chat. In the foreground the
 * message badge goes up by one; in the background a status bar notification is posted instead.
 */
public class MessageCountTask implements Runnable {
    public final WebSocket socket;
    public final String name;
    public final Long fromProfileId;
    public final String message;
    public final boolean selected;
    public final boolean background;

    public MessageCountTask(WebSocket socket, String name, Long fromProfileId, String message, boolean selected, boolean background) {
        this.socket = socket;
        this.name = name;
        this.fromProfileId = fromProfileId;
        this.message = message;
        this.selected = selected;
        this.background = background;
    }

    /** A message shown in the open chat (selected) counts nothing. */
    @Override
    public void run() {
        try {
            if (selected) {
                return;
            }
            if (background) {
                NotificationHandler.instance.sendNotificationBroadcast(null, "TYPE_MESSAGE", name, fromProfileId, message);
            } else {
                BadgeCounts badgeCounts = AppState.instance.chatState;
                if (badgeCounts != null) {
                    badgeCounts.messageCount++;
                    BadgeCounter.instance.refreshMenu();
                }
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, false);
        }
    }
}
