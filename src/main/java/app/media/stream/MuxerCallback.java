package app.media.stream;

/**
 * Listener a muxer may carry for its owner.
 */
public interface MuxerCallback {
}
