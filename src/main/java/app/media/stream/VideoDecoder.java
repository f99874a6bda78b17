package app.media.stream;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Decodes the stream's H.264 access units onto the surface. Frames arriving before start() or
 * while the surface is being changed are dropped.
 */
public class VideoDecoder extends MediaDecoder {

    public MediaCodec decoder;
    public final Object codecLock = new Object();
    public int width = 1280;
    public int height = 720;

    /**
     * Creates the codec for the current surface; the callback hears 100 when no decoder could be
     * created and 101 when the device refuses the format.
     */
    @Override
    public void start() {
        synchronized (codecLock) {
            if (decoder != null || surface == null)
                return;
            try {
                decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            } catch (Exception e) {
                e.printStackTrace();
                if (muxer != null)
                    muxer.onError(100);
                return;
            }
            try {
                decoder.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height), surface, null, 0);
                decoder.start();
            } catch (Exception e) {
                e.printStackTrace();
                decoder.release();
                decoder = null;
                if (muxer != null)
                    muxer.onError(101);
            }
        }
    }

    /**
     * Starts again on the surface set since the last reset.
     */
    public void restart() {
        reset();
        start();
    }

    /**
     * Releases the codec, keeping the decoder usable for a later start().
     */
    @Override
    public void reset() {
        synchronized (codecLock) {
            if (decoder != null) {
                try {
                    decoder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                decoder.release();
                decoder = null;
            }
        }
    }

    @Override
    public void stop() {
        reset();
    }

    @Override
    public boolean decode(byte[] buffer, OfferwallManager.PacketInfo info) {
        synchronized (codecLock) {
            if (decoder == null)
                return false;
            try {
                int inIndex = decoder.dequeueInputBuffer(10000);
                if (inIndex < 0)
                    return false;
                ByteBuffer input = decoder.getInputBuffer(inIndex);
                input.clear();
                if (buffer.length > input.remaining()) {
                    // the access unit does not fit the codec's input buffer, so the frame is dropped
                    decoder.queueInputBuffer(inIndex, 0, 0, info.timestamp, 0);
                    return false;
                }
                input.put(buffer, 0, Math.min(buffer.length, input.remaining()));
                decoder.queueInputBuffer(inIndex, 0, buffer.length, info.timestamp, 0);
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                int outIndex;
                while ((outIndex = decoder.dequeueOutputBuffer(bufferInfo, 0)) >= 0) {
                    // the pipeline already paced the frame, so it is shown at once
                    decoder.releaseOutputBuffer(outIndex, true);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }
}
