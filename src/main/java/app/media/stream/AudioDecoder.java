/*
 * Decodes a stream of ADTS-framed AAC packets and plays the PCM through an AudioTrack. decode
 * reads the sample rate and channel count from the first ADTS header, builds and starts a
 * MediaCodec, then appends each packet to the inherited queue. A PlaybackThread started by start
 * takes packets from the front of that queue, runs them through the codec, writes the output to
 * its track and reports sound or silence to the attached callback. start must run before decode,
 * because configuring the codec also sets up the playback track.
 */
package app.media.stream;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import app.broadcast.ui.BroadcastListener;

import java.nio.ByteBuffer;

import net.midezo.yasea.SrsEncoder;

public class AudioDecoder extends MediaDecoder {

    /**
     * Static, so shared by every instance; decode overwrites these from the ADTS header, and
     * initTrack and configureDecoder read them.
     */
    public static int sampleRate = SrsEncoder.ASAMPLERATE;
    public static int channelCount = SrsEncoder.getSupportedChannelCount();
    public static int channelConfig = channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
    public static final int bitrate = SrsEncoder.getSupportedAudioBitrate(sampleRate);

    /**
     * Ordered by the ADTS sampling frequency index, so position 4 is 44100.
     */
    public static int[] sampleRates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};

    public Thread thread;
    public MediaCodec decoder;

    public ByteBuffer[] inputBuffers;
    public ByteBuffer[] outputBuffers;

    public MediaCodec.BufferInfo bufferInfo;

    /**
     * Playback drops output when a packet's timestamp is more than 30000 below this value; it
     * stays 0 here.
     */
    public long baseTimestamp = 0;
    public boolean stopped = false;


    @Override
    public boolean decode(byte[] buffer, OfferwallManager.PacketInfo info) {

        try {

            // The first ADTS header configures the decoder.
            if (decoder == null && buffer.length > 3 && buffer[0] == (byte)0xFF && buffer[1] == (byte)0xF1) {
                // Bits 5 to 2 of the third byte are the sampling frequency index: 0x50 gives (0x50
                // & 0x3C) >> 2 = 4, that is 44100.
                int si = (buffer[2] & 0x3C) >> 2;
                int sr = sampleRates[si];
                // Only the top two bits of the fourth byte are read as the channel count.
                int cc = (buffer[3] & 0xC0) >> 6;
                AudioDecoder.sampleRate = sr;
                AudioDecoder.channelCount = cc;
                AudioDecoder.channelConfig = cc == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
                configureDecoder();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        try {

            // Packets that arrive before the decoder exists are discarded, and true is returned
            // either way.
            if (decoder != null) {

                AudioPacket packet = new AudioPacket();
                packet.data = buffer;
                packet.timestamp = info.timestamp;
                queue.add(packet);

            }
        }

        catch (Exception ex) {
            ex.printStackTrace();
        }

        return true;
    }

    /**
     * Returns at once without a muxer or analytics listener. null data, passed by the playback
     * loop after each idle 10 ms sleep, reports buffering start. Otherwise the mean of squared
     * byte values gives an RMS level in dB: bytes all 1 give 0 dB and buffering end, while all
     * zero gives log10(0), negative infinity, and buffering start.
     */
    public final void detectSilence(byte[] data) {
        try {

            if (muxer == null) return;

            if (((BroadcastListener)muxer).owner.analyticsListener == null) return;


            if (data == null) {
                ((BroadcastListener)muxer).onBufferingStart();
                return;
            }

            long sum = 0;
            for (int i = 0; i < data.length; i++) {
                sum += data[i] * data[i];
            }

            double amplitude = (double)sum / data.length;
            double rms = Math.sqrt(amplitude);
            double dB = 20.0 * Math.log10(rms);

            if (dB >= -70.0)
                ((BroadcastListener)muxer).onBufferingEnd();
            else
                ((BroadcastListener)muxer).onBufferingStart();

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Queues one packet with a 1 ms wait for an input buffer; if none is free, the packet, already
     * taken off the queue, is lost. It then drains each output buffer ready within 1 ms, and any
     * negative index, including format or buffer change notices, ends the drain.
     */
    public void playPacket(AudioPacket packet, AudioTrack track) {

        inputBuffers = decoder.getInputBuffers();
        outputBuffers = decoder.getOutputBuffers();

        try {
            int inputIndex = decoder.dequeueInputBuffer(1000);

            if (inputIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputIndex];
                inputBuffer.clear();
                inputBuffer.put(packet.data, 0, packet.data.length);
                decoder.queueInputBuffer(inputIndex, 0, packet.data.length, packet.timestamp, 0);
            }

            while (true) {

                int outputIndex;

                outputIndex = decoder.dequeueOutputBuffer(bufferInfo, 1000);

                if (outputIndex >= 0) {

                    try {

                        // Compares the input packet's timestamp, not the output's, against
                        // baseTimestamp.
                        boolean drop = (packet.timestamp - baseTimestamp) < -30000;

                        if (!drop) {

                            ByteBuffer outputBuffer = outputBuffers[outputIndex];
                            byte[] data = new byte[bufferInfo.size];
                            outputBuffer.get(data);
                            outputBuffer.clear();
                            track.write(data, 0, data.length);

                            detectSilence(data);
                        }

                        // Released even when output is dropped, so the codec can reuse the buffer.
                        decoder.releaseOutputBuffer(outputIndex, false);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                else
                    break;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Linear scan for the position of sampleRate, or -1 if absent; the values are distinct, so at
     * most one matches.
     */
    public static int findSampleRateIndex(int sampleRate) {
        int index = -1;
        for (int i=0; i<sampleRates.length; i++) {
            if (sampleRates[i] == sampleRate)
                index = i;
        }

        return index;
    }

    /**
     * Builds the AAC codec from the static rate and channel fields, then sets up the track, plays
     * it and sets full volume. The final setVolume sits outside the try, so a null playback throws
     * to the caller.
     */
    public final void configureDecoder() {

        boolean configured = false;

        try {
            decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            MediaFormat mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);

            mediaFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
            mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
            mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            mediaFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1);
            mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

            int audioIndex = findSampleRateIndex(sampleRate);
            // Packs the AudioSpecificConfig as 5 bits object type, 4 bits frequency index and 4
            // bits channels: LC (2), 44100 (index 4) and stereo give (2<<3)|(4>>1) = 0x12 and
            // ((4&1)<<7)|(2<<3) = 0x10.
            ByteBuffer audioSpecificConfig = ByteBuffer.allocate(2);
            audioSpecificConfig.put(0, (byte) ((MediaCodecInfo.CodecProfileLevel.AACObjectLC << 3) | (audioIndex >> 1)));
            audioSpecificConfig.put(1, (byte) (((audioIndex & 1) << 7) | (channelCount << 3)));
            mediaFormat.setByteBuffer("csd-0", audioSpecificConfig);

            decoder.configure(mediaFormat, null, null, 0);
            configured = true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // The decoder is only started when it was configured without error.
        if (configured && decoder != null) {
            decoder.start();
        }

        try {
            bufferInfo = new MediaCodec.BufferInfo();
            playback.initTrack();
            // Try once more if the track did not initialize.
            if (playback.track.getState() == AudioTrack.STATE_UNINITIALIZED) {
                playback.initTrack();
            }
            playback.track.play();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        playback.setVolume(1.0f);
    }

    @Override
    public void start(){

        stopped = false;
        playback = new PlaybackThread();
        thread = new Thread(playback, "Audio Thread");
        thread.start();

    }

    /**
     * Sets stopped so the loop exits, interrupts its sleep and waits up to 5 s before the codec
     * and then the track are released.
     */
    @Override
    public void stop() {
        stopped = true;
        try {
            if (thread != null) {
                thread.interrupt();
                thread.join(5000L);
                thread = null;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (decoder != null) {
                decoder.stop();
                decoder.release();
                decoder = null;
            }
        }
        catch (RuntimeException ex) {
            ex.printStackTrace();
        }

        try {
            if (playback != null) {
                playback.release();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public class PlaybackThread implements Runnable {

        public AudioTrack track;
        public int bufferSize = 0;

        /**
         * Runs until stopped; an interrupted sleep skips the silence report and rechecks the flag.
         */
        @Override
        public void run() {

            while (!stopped) {

                try {
                    if (queue.isEmpty()) {
                        try {
                            Thread.sleep(10L);

                            detectSilence(null);
                        }
                        catch (InterruptedException ex) {
                            ex.printStackTrace();
                            continue;
                        }
                    }
                    else {

                        // Takes packets oldest first from the front of the shared list.
                        AudioPacket packet = queue.remove(0);

                        if (packet != null && packet.data != null)
                            playPacket(packet, track);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * Releases any previous track first, then builds a streaming 16-bit PCM track at the
         * platform minimum buffer size for the current static rate and channel layout.
         */
        public final void initTrack() {

            release();

            bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);


            track = new AudioTrack(AudioManager.STREAM_MUSIC,
                    sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

        }

        /**
         * AudioTrack.setVolume exists from Lollipop; older versions set both channels with
         * setStereoVolume.
         */
        public void setVolume(float volume) {
            try {
                if (track != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        track.setVolume(volume);
                    else
                        track.setStereoVolume(volume, volume);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Each step has its own try, so a failing flush or stop still lets release and the nulling
         * run.
         */
        public void release() {

            if (track != null) {

                try {
                    track.flush();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    track.stop();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    track.release();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                track = null;
            }
        }
    }
}
