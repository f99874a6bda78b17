package app.media.stream;

/**
 * Receives a live stream's TS chunks from the network for a pipeline. ReceiverThread calls
 * receive() until the receiver stops running.
 */
public abstract class StreamReceiver {

    public PacketPipeline pipeline;
    /**
     * Told when data stops and starts arriving; may be null.
     */
    public DecoderCallback listener;
    public volatile boolean running;

    /**
     * Opens the connection to url; reconnect is set when an earlier connection of this receiver is
     * being replaced.
     */
    public abstract void connect(String url, boolean reconnect);

    /**
     * The next chunk, or null when none arrived within about a second.
     */
    public abstract byte[] receive();

    public abstract void close();
}
