package net.midezo.yasea;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import app.media.muxer.Muxer;
import app.support.CrashReporter;

import java.nio.ByteBuffer;

/**
 * Hardware H.264 (or HEVC) and AAC encoders of one publish. Camera frames arrive as NV21, shared
 * photos as ARGB; both are scaled to the output size and converted to the encoder's YUV420 layout.
 * Encoded samples go to the muxer given to start().
 */
public class SrsEncoder {

    public static final String VCODEC = MediaFormat.MIMETYPE_VIDEO_AVC;
    public static final String HEVC_CODEC = MediaFormat.MIMETYPE_VIDEO_HEVC;
    public static final String ACODEC = MediaFormat.MIMETYPE_AUDIO_AAC;
    /**
     * The wanted microphone rate; getSupportedSampleRate falls back when the device refuses it.
     */
    public static final int ASAMPLERATE = 44100;
    /**
     * Rates tried, in order, after the wanted one.
     */
    public static final int[] FALLBACK_RATES = {48000, 44100, 32000, 22050, 16000};
    /**
     * How long a frame waits for a free encoder input buffer, in microseconds.
     */
    public static final long INPUT_TIMEOUT_US = 10000;

    public SrsEncodeHandler handler;
    public Muxer muxer;
    public MediaCodec vencoder;
    public MediaCodec aencoder;
    public int videoTrack;
    public int audioTrack;
    public int outWidth = 640;
    public int outHeight = 360;
    public int frameRate = 24;
    public int vBitrate = 1200 * 1024;
    /**
     * Whether the video encoder takes planar I420 (true) or semi-planar NV12 (false).
     */
    public boolean planar;
    public long startTimeNs;
    public boolean videoEnabled = true;
    /**
     * Set while the sender is behind and video frames are being dropped.
     */
    public boolean networkWeak;
    public final Object videoLock = new Object();
    public final Object audioLock = new Object();

    /**
     * The first of the wanted rate and the fallbacks that AudioRecord accepts; the wanted rate
     * when none is accepted.
     */
    public static int getSupportedSampleRate(int wanted) {
        if (AudioRecord.getMinBufferSize(wanted, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0)
            return wanted;
        for (int rate : FALLBACK_RATES) {
            if (AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0)
                return rate;
        }
        return wanted;
    }

    /**
     * 2 when the microphone can record stereo at ASAMPLERATE, else 1.
     */
    public static int getSupportedChannelCount() {
        return AudioRecord.getMinBufferSize(ASAMPLERATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT) > 0 ? 2 : 1;
    }

    /**
     * AAC bitrate for the rate: 64 kbps per channel at 44.1 kHz and above, scaled down with lower
     * rates. For example 22050 Hz in mono gives 32000.
     */
    public static int getSupportedAudioBitrate(int sampleRate) {
        int perChannel = sampleRate >= 44100 ? 64000 : (int) (64000L * sampleRate / 44100 / 1000 * 1000);
        return perChannel * getSupportedChannelCount();
    }

    /**
     * True when the device has an HEVC encoder.
     */
    public static boolean isHevcSupported() {
        return !CodecUtil.getAllEncoders(HEVC_CODEC).isEmpty();
    }

    public SrsEncoder(SrsEncodeHandler handler) {
        this.handler = handler;
    }

    public void setEncoderBitrate(int bitrate) {
        this.vBitrate = bitrate;
    }

    /**
     * Creates and starts both encoders, adding their tracks to the muxer. Returns false, after
     * telling the handler, when a codec refuses its format.
     */
    public boolean start(Muxer muxer, boolean withVideo) {
        this.muxer = muxer;
        this.videoEnabled = withVideo;
        startTimeNs = System.nanoTime();
        try {
            int sampleRate = getSupportedSampleRate(ASAMPLERATE);
            int channels = getSupportedChannelCount();
            MediaFormat audioFormat = MediaFormat.createAudioFormat(ACODEC, sampleRate, channels);
            audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, getSupportedAudioBitrate(sampleRate));
            aencoder = MediaCodec.createEncoderByType(ACODEC);
            aencoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            audioTrack = muxer.addTrack(audioFormat);

            MediaFormat videoFormat = MediaFormat.createVideoFormat(VCODEC, outWidth, outHeight);
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, vBitrate);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
            vencoder = MediaCodec.createEncoderByType(VCODEC);
            vencoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            planar = false;
            videoTrack = muxer.addTrack(videoFormat);
            muxer.setVideoResolution(outWidth, outHeight);

            aencoder.start();
            vencoder.start();
            return true;
        } catch (IllegalArgumentException e) {
            handler.notifyEncodeIllegalArgumentException(e);
        } catch (Exception e) {
            CrashReporter.report(e, false);
        }
        stop();
        return false;
    }

    /**
     * Stops and releases both encoders; frames arriving afterwards are dropped.
     */
    public void stop() {
        synchronized (videoLock) {
            if (vencoder != null) {
                try {
                    vencoder.stop();
                } catch (Exception e) {
                    CrashReporter.report(e, false);
                }
                vencoder.release();
                vencoder = null;
            }
        }
        synchronized (audioLock) {
            if (aencoder != null) {
                try {
                    aencoder.stop();
                } catch (Exception e) {
                    CrashReporter.report(e, false);
                }
                aencoder.release();
                aencoder = null;
            }
        }
    }

    /**
     * Presentation time of a sample taken now, in microseconds since start().
     */
    public long presentationTimeUs() {
        return (System.nanoTime() - startTimeNs) / 1000;
    }

    /**
     * Encodes one NV21 camera frame of the given size, turned by rotation degrees (0, 90 or 270,
     * clockwise) into the output's orientation. While the muxer reports a full send cache frames
     * are dropped; the handler hears when the network turns weak and when it resumes.
     */
    public void onGetPreviewFrame(byte[] nv21, int width, int height, int rotation) {
        if (!videoEnabled || nv21 == null)
            return;
        byte[] yuv = new byte[outWidth * outHeight * 3 / 2];
        scaleNv21(nv21, width, height, rotation, yuv);
        encodeVideo(yuv);
    }

    /**
     * Encodes one shared-photo frame that hwArgbFrame has already converted.
     */
    public void onGetYuvFrame(byte[] yuv) {
        if (!videoEnabled || yuv == null)
            return;
        encodeVideo(yuv);
    }

    public final void encodeVideo(byte[] yuv) {
        boolean weak = muxer != null && muxer.getVideoFrameCacheNumber().get() > 0;
        if (weak != networkWeak) {
            networkWeak = weak;
            if (weak)
                handler.notifyNetworkWeak();
            else
                handler.notifyNetworkResume();
        }
        if (weak)
            return;
        synchronized (videoLock) {
            if (vencoder == null)
                return;
            try {
                // a frame that finds no free input buffer within the timeout is dropped
                int inIndex = vencoder.dequeueInputBuffer(INPUT_TIMEOUT_US);
                if (inIndex >= 0) {
                    ByteBuffer bb = vencoder.getInputBuffer(inIndex);
                    bb.clear();
                    int length = Math.min(yuv.length, bb.remaining());
                    bb.put(yuv, 0, length);
                    vencoder.queueInputBuffer(inIndex, 0, length, presentationTimeUs(), 0);
                }
                drain(vencoder, videoTrack, false);
            } catch (IllegalStateException e) {
                CrashReporter.report(e, false);
            }
        }
    }

    /**
     * Encodes one chunk of 16-bit PCM from the microphone.
     */
    public void onGetPcmFrame(byte[] pcm, int size) {
        synchronized (audioLock) {
            if (aencoder == null)
                return;
            try {
                int inIndex = aencoder.dequeueInputBuffer(INPUT_TIMEOUT_US);
                if (inIndex >= 0) {
                    ByteBuffer bb = aencoder.getInputBuffer(inIndex);
                    bb.clear();
                    int length = Math.min(size, bb.remaining());
                    bb.put(pcm, 0, length);
                    aencoder.queueInputBuffer(inIndex, 0, length, presentationTimeUs(), 0);
                }
                drain(aencoder, audioTrack, true);
            } catch (IllegalStateException e) {
                CrashReporter.report(e, false);
            }
        }
    }

    /**
     * Hands every ready output buffer of the codec to the muxer.
     */
    public final void drain(MediaCodec codec, int track, boolean audio) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int outIndex;
        while ((outIndex = codec.dequeueOutputBuffer(info, 0)) >= 0) {
            ByteBuffer bb = codec.getOutputBuffer(outIndex);
            // the AAC config is not sent: the muxer writes an ADTS header for every frame
            if (info.size > 0 && !(audio && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)) {
                // the last flag marks the video as AVC for the muxer; audio samples ignore it
                muxer.writeSampleData(track, bb, info, true);
            }
            codec.releaseOutputBuffer(outIndex, false);
        }
    }

    /**
     * Converts ARGB pixels of a width x height image to a YUV420 frame of the output size, scaling
     * by nearest neighbour.
     */
    public byte[] hwArgbFrame(int[] argb, int width, int height) {
        byte[] yuv = new byte[outWidth * outHeight * 3 / 2];
        int frameSize = outWidth * outHeight;
        for (int y = 0; y < outHeight; y++) {
            int sy = y * height / outHeight;
            for (int x = 0; x < outWidth; x++) {
                int sx = x * width / outWidth;
                int pixel = argb[sy * width + sx];
                int r = (pixel >> 16) & 0xff;
                int g = (pixel >> 8) & 0xff;
                int b = pixel & 0xff;
                yuv[y * outWidth + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int u = clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    int v = clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    putChroma(yuv, frameSize, x, y, u, v);
                }
            }
        }
        return yuv;
    }

    /**
     * Scales (and turns by rotation degrees clockwise) an NV21 frame into out, in the encoder's
     * layout and output size, by nearest neighbour.
     */
    public final void scaleNv21(byte[] nv21, int width, int height, int rotation, byte[] out) {
        int frameSize = outWidth * outHeight;
        int srcFrameSize = width * height;
        boolean turned = rotation == 90 || rotation == 270;
        // the size of the source as it stands once turned
        int turnedWidth = turned ? height : width;
        int turnedHeight = turned ? width : height;
        for (int y = 0; y < outHeight; y++) {
            int ty = y * turnedHeight / outHeight;
            for (int x = 0; x < outWidth; x++) {
                int tx = x * turnedWidth / outWidth;
                int sx;
                int sy;
                if (rotation == 90) {
                    sx = ty;
                    sy = height - 1 - tx;
                } else if (rotation == 270) {
                    sx = width - 1 - ty;
                    sy = tx;
                } else {
                    sx = tx;
                    sy = ty;
                }
                out[y * outWidth + x] = nv21[sy * width + sx];
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int c = srcFrameSize + (sy >> 1) * width + (sx & ~1);
                    // NV21 stores V before U
                    putChroma(out, frameSize, x, y, nv21[c + 1] & 0xff, nv21[c] & 0xff);
                }
            }
        }
    }

    public final void putChroma(byte[] yuv, int frameSize, int x, int y, int u, int v) {
        if (planar) {
            int quarter = frameSize / 4;
            int index = (y >> 1) * (outWidth >> 1) + (x >> 1);
            yuv[frameSize + index] = (byte) u;
            yuv[frameSize + quarter + index] = (byte) v;
        } else {
            int index = frameSize + (y >> 1) * outWidth + (x & ~1);
            yuv[index] = (byte) u;
            yuv[index + 1] = (byte) v;
        }
    }

    public static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
