package app.media.stream;

import app.broadcast.ui.BroadcastListener;

/**
 * A stream listener that also hears decoder errors: 100 when the codec could not be created, 101
 * when the device does not support it.
 */
public abstract class DecoderCallback extends BroadcastListener {

    public void onError(int what) {
    }
}
