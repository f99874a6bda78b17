/*
 * Passes encoder events from any thread to the listener's matching callback on the main thread, as
 * messages on the main looper. Each notify method posts one message code, and handleMessage maps
 * it back to a callback. Once the listener has been collected, incoming messages are discarded.
 */
package net.midezo.yasea;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Carries encoder events from the encoding threads to the listener on the main thread.
 */
public class SrsEncodeHandler extends Handler {

    public static final int MSG_ENCODE_NETWORK_WEAK = 0;
    public static final int MSG_ENCODE_NETWORK_RESUME = 1;
    public static final int MSG_ENCODE_ILLEGAL_ARGUMENT_EXCEPTION = 2;

    /**
     * Weak, so a pending message does not keep a finished service alive.
     */
    public final WeakReference<SrsEncodeListener> listener;

    public SrsEncodeHandler(SrsEncodeListener listener) {
        // Bound to the main looper, so every listener callback runs on the main thread whichever
        // thread sent the event.
        super(Looper.getMainLooper());
        this.listener = new WeakReference<>(listener);
    }

    public void notifyNetworkWeak() {
        sendEmptyMessage(MSG_ENCODE_NETWORK_WEAK);
    }

    public void notifyNetworkResume() {
        sendEmptyMessage(MSG_ENCODE_NETWORK_RESUME);
    }

    public void notifyEncodeIllegalArgumentException(IllegalArgumentException e) {
        // The exception rides in msg.obj and is cast back when the message is handled.
        obtainMessage(MSG_ENCODE_ILLEGAL_ARGUMENT_EXCEPTION, e).sendToTarget();
    }

    @Override
    public void handleMessage(Message msg) {
        SrsEncodeListener target = listener.get();
        // The listener is gone, so the event has no one to reach and is dropped.
        if (target == null)
            return;
        switch (msg.what) {
            case MSG_ENCODE_NETWORK_WEAK:
                target.onNetworkWeak();
                break;
            case MSG_ENCODE_NETWORK_RESUME:
                target.onNetworkResume();
                break;
            case MSG_ENCODE_ILLEGAL_ARGUMENT_EXCEPTION:
                target.onEncodeIllegalArgumentException((IllegalArgumentException) msg.obj);
                break;
            // Codes other than the three above are ignored.
            default:
                break;
        }
    }

    public interface SrsEncodeListener {

        void onNetworkWeak();

        void onNetworkResume();

        void onEncodeIllegalArgumentException(IllegalArgumentException e);
    }
}
