/*
 * Base for decoders: holds the packet queue filled by decode and drained by playback, the output
 * surface and the callback set by attachMuxer. start, stop and decode throw NullPointerException
 * unless overridden; pause and reset do nothing.
 */
package app.media.stream;

import android.view.Surface;

import java.util.ArrayList;

public class MediaDecoder {

    public volatile ArrayList<AudioPacket> queue = new ArrayList<>();
    public AudioDecoder.PlaybackThread playback;
    public Surface surface = null;
    public DecoderCallback muxer;

    // Overridden by subclasses.
    public void start(){
        throw new NullPointerException();
    }
    public void pause(){

    }
    public void reset(){

    }
    // Overridden by subclasses.
    public void stop() {
        throw new NullPointerException();
    };
    // Overridden by subclasses.
    public boolean decode(byte[] buffer, OfferwallManager.PacketInfo info) {
        throw new NullPointerException();
    }

    public void attachMuxer(DecoderCallback muxer) {
        this.muxer = muxer;
    }
}
