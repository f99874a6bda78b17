/*
 * Plays one audio file into a PCM stack: writeFileData opens the file with MediaExtractor, picks
 * its first audio track, configures an AAC-LC MediaCodec decoder and starts a thread running
 * AACDecoder. That loop feeds extractor samples into the decoder, converts each decoded block
 * between mono and stereo to match SrsEncoder's channel count, and pushes it onto the static
 * voiceStack shared by all instances. When the loop ends, by end of stream, error or stop(), the
 * instance releases its codec and extractor, leaves MediaStack's map, and calls playFromStack so
 * the next queued file starts.
 */
package net.midezo.yasea;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Stack;

public class MediaManager {

    /**
     * Static, so every instance pushes into the same stack, and stopExternally(true) on any one
     * instance clears data from all of them.
     */
    public static Stack<byte[]> voiceStack = new Stack<byte[]>();
    private static final int TIMEOUT_US = 1000;
    private MediaCodec mDecoder;
    private MediaExtractor mExtractor;
    public MediaStack mediaStack;
    /**
     * Volatile because stop() writes it from the caller's thread while the decoding thread reads
     * it at the top of each loop pass.
     */
    private volatile boolean stopped;
    private int mSampleRate = 0;
    public int channel = 0;
    public SrsPublisher srsPublisher;
    public Long lastPlayDate;
    public Integer playerId;

    public MediaManager(SrsPublisher srsPublisher, MediaStack mediaStack, Integer playerId) {
        this.srsPublisher = srsPublisher;
        this.mediaStack = mediaStack;
        this.playerId = playerId;
        this.lastPlayDate = System.currentTimeMillis();
    }

    /**
     * Runs on the thread started by writeFileData; the catch still advances the queue if anything
     * escapes AACDecoder.
     */
    public Runnable AACDecoderAndPlayRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                AACDecoder();
            } catch (Exception e) {
                e.printStackTrace();
                mediaStack.playFromStack();
            }
        }
    };

    public static Stack<byte[]> getVoiceStack() {
        return voiceStack;
    }

    /**
     * Builds the two-byte AAC csd-0: five bits of profile, four of sampling-frequency index, four
     * of channel count. E.g. profile 2, 44100 (index 4) and 2 channels give 0x12 then 0x10. A rate
     * not in the table returns null.
     */
    private MediaFormat makeAACCodecSpecificData(int audioProfile, int sampleRate,
                                                 int channelConfig, String mime) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelConfig);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, audioProfile);
        int samplingFreq[] = {
                96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
                16000, 12000, 11025, 8000
        };
        // Search the Sampling Frequencies
        int sampleIndex = -1;
        for (int i = 0; i < samplingFreq.length; ++i) {
            if (samplingFreq[i] == sampleRate) {
                sampleIndex = i;
            }
        }

        if (sampleIndex == -1) {
            return null;
        }

        ByteBuffer csd = ByteBuffer.allocate(2);
        csd.put((byte) ((audioProfile << 3) | (sampleIndex >> 1)));

        csd.position(1);
        csd.put((byte) ((byte) ((sampleIndex << 7) & 0x80) | (channelConfig << 3)));
        csd.flip();
        format.setByteBuffer("csd-0", csd); // add csd-0

        return format;
    }

    /**
     * Averages two byte streams byte by byte over the shorter length, writing into and returning
     * the shorter array (samples2 when lengths are equal), so that caller array is modified; e.g.
     * bytes 100 and 60 give 80.
     */
    public static byte[] mix(byte[] samples1, byte[] samples2, int audioLen1, int audioLen2) {
        if (audioLen2 <= audioLen1) {
            byte[] tmp = samples1;
            samples1 = samples2;
            samples2 = tmp;
            int tmpLen = audioLen1;
            audioLen1 = audioLen2;
            audioLen2 = tmpLen;
        }

        for (int i = 0; i < audioLen1; i += 1) {
            int mix;

            if (i >= audioLen2)
                mix = (samples1[i]);
            else
                mix = (samples1[i] + samples2[i]) / 2;

            if (mix > 127)
                mix = 127;

            if (mix < -128)
                mix = -128;

            samples1[i] = (byte) mix;
        }

        return samples1;
    }

    /**
     * Each pass hands one extractor sample, or an end-of-stream flag once readSampleData returns
     * negative, to the decoder and then polls one output buffer; a pass where no input buffer
     * frees up within TIMEOUT_US skips both steps.
     */
    public void AACDecoder() {
        try {
            ByteBuffer[] inputBuffers = mDecoder.getInputBuffers();
            ByteBuffer[] outputBuffers = mDecoder.getOutputBuffers();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            stopped = false;
            while (!stopped) {
                int inIndex = mDecoder.dequeueInputBuffer(TIMEOUT_US);
                if (inIndex >= 0) {
                    ByteBuffer buffer = inputBuffers[inIndex];
                    int sampleSize = mExtractor.readSampleData(buffer, 0);
                    if (sampleSize < 0) {
                        mDecoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    } else {
                        mDecoder.queueInputBuffer(inIndex, 0, sampleSize, mExtractor.getSampleTime(), 0);
                        mExtractor.advance();
                    }

                    int outIndex;
                    outIndex = mDecoder.dequeueOutputBuffer(info, TIMEOUT_US);
                    switch (outIndex) {
                        // The old output array is stale after this signal, so later indexes must
                        // use the refreshed one.
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            outputBuffers = mDecoder.getOutputBuffers();
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            break;
                        default:
                            final ByteBuffer buf = outputBuffers[outIndex];
                            byte[] pcmBuffer = new byte[info.size];
                            buf.get(pcmBuffer);
                            buf.clear();
                            // Downmixes 16-bit little-endian stereo frames to mono by averaging
                            // left and right; e.g. left 1000 and right -200 give 400, and the byte
                            // count halves.
                            if (channel == 2 && SrsEncoder.getSupportedChannelCount() == 1) {
                                byte[] monoBuffer = new byte[pcmBuffer.length / 2];
                                for (int i1 = 0; i1 < pcmBuffer.length / 4; i1++) {
                                    // Low byte masked to unsigned, high byte shifted with its
                                    // sign; the short casts then recover signed samples.
                                    int leftSample = (pcmBuffer[i1 * 4 + 0] & 0XFF) | (pcmBuffer[i1 * 4 + 1] << 8);
                                    int rightSample = (pcmBuffer[i1 * 4 + 2] & 0XFF) | (pcmBuffer[i1 * 4 + 3] << 8);
                                    int mixSample = (int) ((short) leftSample + (short) rightSample) / 2;
                                    monoBuffer[i1 * 2 + 0] = (byte) (mixSample & 0XFF);
                                    monoBuffer[i1 * 2 + 1] = (byte) ((mixSample >> 8) & 0XFF);
                                }
                                pcmBuffer = monoBuffer;
                            } else if (channel == 1 && SrsEncoder.getSupportedChannelCount() == 2) {
                                byte[] stereoBuffer = new byte[pcmBuffer.length * 2];
                                for (int i2 = 0; i2 < pcmBuffer.length; i2 += 2) {
                                    stereoBuffer[i2 * 2 + 0] = pcmBuffer[i2];
                                    stereoBuffer[i2 * 2 + 1] = pcmBuffer[i2 + 1];
                                    stereoBuffer[i2 * 2 + 2] = pcmBuffer[i2];
                                    stereoBuffer[i2 * 2 + 3] = pcmBuffer[i2 + 1];
                                }
                                pcmBuffer = stereoBuffer;
                            }

                            voiceMessageReady(pcmBuffer);

                            // Returned only after the PCM has been copied out, since the decoder
                            // may reuse the buffer.
                            mDecoder.releaseOutputBuffer(outIndex, false);

                            break;
                    }
                    // Stop once the decoder reports end of stream
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            stop();
            release();
        }
        mediaStack.playFromStack();
    }

    public Long getLastPlayDate() {
        return lastPlayDate;
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Fields are nulled after release, so a second call skips the codec and extractor and only
     * repeats the map removal.
     */
    public void release() {
        try {
            mediaStack.removeFromMediaManagerMap(playerId);
            if (mDecoder != null) {
                mDecoder.stop();
                mDecoder.release();
                mDecoder = null;
            }
            if (mExtractor != null) {
                mExtractor.release();
                mExtractor = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setLastPlayDate(Long lastPlayDate) {
        this.lastPlayDate = lastPlayDate;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public void stop() {
        stopped = true;
    }

    /**
     * Only raises the flag; the decoding thread finishes its current pass before it exits and
     * cleans up.
     */
    public void stopExternally(boolean clearAll) {
        stop();
        if (clearAll)
            voiceStack.clear();
    }

    /**
     * A 4096-byte block is pushed as two 2048-byte halves, first half then second; other nonempty
     * sizes are pushed whole, and null or empty input is ignored.
     */
    public void voiceMessageReady(byte[] voiceMessage) {
        if (voiceMessage != null && voiceMessage.length > 0) {
            if (voiceMessage.length == 4096) {
                byte[] chunk1 = new byte[2048];
                byte[] chunk2 = new byte[2048];

                int index = 0;
                while (index < 2048) {
                    chunk1[index] = voiceMessage[index];
                    chunk2[index] = voiceMessage[index + 2048];
                    index++;
                }
                voiceStack.push(chunk1);
                voiceStack.push(chunk2);
            } else
                voiceStack.push(voiceMessage);
        }
    }

    public void writeFileData(File f) throws java.io.IOException {

        mExtractor = new MediaExtractor();
        // The stream is closed after setDataSource; on failure the extractor is released and the
        // IOException is rethrown to the caller.
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            mExtractor.setDataSource(fis.getFD());
        } catch (IOException e) {
            e.printStackTrace();
            release();
            throw e;
        } finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        channel = 0;
        String mime = null;
        // Only the first track whose mime starts with "audio/" is selected and supplies the sample
        // rate and channel count.
        for (int i = 0; i < mExtractor.getTrackCount(); i++) {
            MediaFormat format = mExtractor.getTrackFormat(i);
            mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio/")) {
                mExtractor.selectTrack(i);
                mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                channel = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                break;
            }
        }
        // Always configured as AAC-LC; an unsupported sample rate makes makeAACCodecSpecificData
        // return null, which becomes an IOException here.
        MediaFormat mediaFormat = makeAACCodecSpecificData(MediaCodecInfo.CodecProfileLevel.AACObjectLC, mSampleRate, channel, mime);
        if (mediaFormat == null) {
            release();
            throw new IOException("Unsupported audio format");
        }
        mDecoder = MediaCodec.createDecoderByType(mime);
        mDecoder.configure(mediaFormat, null, null, 0);
        mDecoder.start();

        // Returns right after starting the thread; decoding and the follow-on playFromStack happen
        // asynchronously.
        new Thread(AACDecoderAndPlayRunnable).start();
    }
}
