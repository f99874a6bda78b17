package app.media.muxer;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

// Defines basic operations required for a source muxer class.
public interface Muxer
{
    /**
     * Add the specific track.
     * @param format The media format for the track.
     * @return The track number for this.
     */
    int addTrack(MediaFormat format);

    /**
     * Start the muxer class.
     * @param filePath The place we write to.
     */
    void start(String filePath);

    /**
     * Stop the muxer class and release related resources.
     */
    void stop();

    /**
     * Write the generic media data into muxer.
     * @param trackIndex The track index for this sample.
     * @param byteBuf The encoded sample.
     * @param bufferInfo The information related to this sample.
     */
    void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo, boolean isAudioFrame);

    /**
     * Get the video frame cache number.
     */
    AtomicInteger getVideoFrameCacheNumber();

    /**
     * Set video resolution for muxer.
     * @param width  video frame width
     * @param height video frame height
     */
    void setVideoResolution(int width, int height);
}
