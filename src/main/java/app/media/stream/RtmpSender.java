package app.media.stream;

import java.nio.ByteBuffer;

/**
 * The connection a muxer's chunks are sent over.
 */
public abstract class RtmpSender {

    /**
     * Opens the connection to url; reconnect is set when an earlier connection of this sender is
     * being replaced.
     */
    public abstract void connect(String url, boolean reconnect);

    /**
     * Sends one chunk; returns false when it could not be sent.
     */
    public abstract boolean send(ByteBuffer chunk);

    /**
     * Bytes handed over but not yet on the network.
     */
    public abstract long getPendingDataSize();

    /**
     * Closes the connection; notify tells the handler that the stream stopped.
     */
    public abstract void close(boolean notify);
}
