/*
 * Timer task that drains the web socket's message queue one message per run. It takes the head
 * message only while the socket is connected, re-serialises it through JSONObject, sends it and
 * stamps lastActivity. TaskScheduler runs it every 15 seconds, so ten queued messages take about
 * 150 seconds to go out. On any throwable, the crash is reported and the whole queue is dropped.
 */
package app.api.mapper;

import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.socket.WebSocket;

import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.SessionManager;
import app.support.StringUtils;

import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Sends one queued message per run while the web socket is connected
 */
public class SocketQueueTask extends TimerTask {

    public SocketQueueTask(TaskScheduler controller) {
    }

    @Override
    public void run() {
        try {
            MainActivity mainActivity = SessionManager.getInstance().activity;
            if(mainActivity.getWebSocket().messageQueue != null) {
                if (!mainActivity.getWebSocket().messageQueue.isEmpty()) {
                    // The connection is checked before polling, so messages stay queued while the
                    // socket is offline instead of being removed and lost.
                    if (mainActivity.getWebSocket().isConnected()) {
                        String msg = mainActivity.getWebSocket().messageQueue.poll();
                        // Empty entries are consumed without sending anything.
                        if (!StringUtils.isEmpty(msg)) {
                            // Parsing through JSONObject makes a malformed entry throw here, which
                            // sends control to the catch below and clears every message still
                            // queued.
                            mainActivity.getWebSocket().socketClient.send(new JSONObject(msg).toString());
                            // Records the send time on the socket's lastActivity field.
                            mainActivity.getWebSocket().lastActivity = DateUtils.currentTimeMillis();
                        }
                    }
                }
            }
        }
        catch (Throwable e) {
            CrashReporter.instance.report(e, true);
            try {
                // The queue is cleared so that a message that keeps failing does not fail again on
                // every run; a failure while clearing only prints its trace.
                if(SessionManager.getInstance().activity.getWebSocket().messageQueue != null) {
                    SessionManager.getInstance().activity.getWebSocket().messageQueue.clear();
                }
            }
            catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }
}
