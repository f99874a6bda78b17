package app.media.stream;

/**
 * The player's listener on a live stream session: given to the receiver and to both decoders.
 */
public abstract class PlayerEventListener extends DecoderCallback {
}
