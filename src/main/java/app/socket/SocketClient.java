package app.socket;

import com.mobile.eris.socket.WebSocket;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.Map;

import app.api.mapper.ResultCallback;
import app.support.CrashReporter;

/**
 * The web socket connection of the WebSocket service. Received messages go to
 * WebSocket.handleMessage; the connect callback hears whether the connection opened.
 */
public class SocketClient extends WebSocketClient {
    public final WebSocket service;
    public final ResultCallback callback;

    public SocketClient(WebSocket service, URI uri, Draft draft, Map<String, String> headers, int connectTimeout, ResultCallback callback) {
        super(uri, draft, headers, connectTimeout);
        this.service = service;
        this.callback = callback;
    }

    /** The callback runs on the socket's thread. */
    @Override
    public void onOpen(ServerHandshake handshake) {
        service.lastActivity = System.currentTimeMillis();
        if (callback != null) {
            callback.onSuccesfull();
        }
    }

    /** A message that cannot be handled is reported and the connection stays open. */
    @Override
    public void onMessage(String message) {
        try {
            service.lastActivity = System.currentTimeMillis();
            service.handleMessage(message);
        } catch (Throwable t) {
            CrashReporter.instance.report(t, false);
        }
    }

    /**
     * Clears the connect time so the next connect call may try again at once instead of waiting
     * for the connect timeout.
     */
    @Override
    public void onClose(int code, String reason, boolean remote) {
        if (service.socketClient == this) {
            service.connectTime = null;
        }
    }

    @Override
    public void onError(Exception ex) {
        CrashReporter.instance.report(ex, false);
        if (callback != null && !isOpen()) {
            callback.onFailed(ex);
        }
    }
}
