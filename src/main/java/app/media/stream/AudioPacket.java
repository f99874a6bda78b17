/*
 * Encoded audio frame plus timestamp, queued by AudioDecoder.decode for playback.
 */
package app.media.stream;

public class AudioPacket {
    public long timestamp;
    public byte[] data;

}
