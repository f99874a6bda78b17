/*
 * Adjusts a MediaCodec encoder's video bitrate at runtime toward a requested value, within the min
 * and max given at construction. adaptBitrate clamps and filters the request, and only changes
 * above the 5% step reach modifyBitrate, which pushes the rate to both the codec and SrsEncoder
 * and records it as currentVBitrate for the next comparison.
 */
package net.midezo.yasea;

import android.media.MediaCodec;
import android.os.Bundle;

public class AdaptiveBitrate {

    public int currentABitrate = 128000;
    public int currentVBitrate = 0;
    public int minVBitrate = 0;
    public int maxVBitrate = 0;

    public AdaptiveBitrate(int currentVBitrate, int minVBitrate, int maxVBitrate) {
        this.currentVBitrate = currentVBitrate;
        this.minVBitrate = minVBitrate;
        this.maxVBitrate = maxVBitrate;
    }

    /**
     * Maps a congestion figure to an audio bitrate through ascending thresholds in units of 1024;
     * e.g. 250 * 1024 falls under 300 * 1024 and gives 24000, while 1024 * 1024 or more keeps
     * 160000.
     */
    private int getNewAudioBitrate(int avgCongestion) {
        int newABit = 160000;
        if (avgCongestion < 200 * 1024)
            newABit = 16000;
        else if (avgCongestion < 300 * 1024)
            newABit = 24000;
        else if (avgCongestion < 400 * 1024)
            newABit = 32000;
        else if (avgCongestion < 500 * 1024)
            newABit = 48000;
        else if (avgCongestion < 600 * 1024)
            newABit = 64000;
        else if (avgCongestion < 700 * 1024)
            newABit = 96000;
        else if (avgCongestion < 800 * 1024)
            newABit = 112000;
        else if (avgCongestion < 1024 * 1024)
            newABit = 128000;
        return newABit;
    }

    private int getVideoBitrateStep() {
        // Integer division, so with a current rate of 0 the step is 0 and any different request
        // passes the threshold.
        return currentVBitrate / 20; // 5%
    }

    private void modifyBitrate(MediaCodec encoder, SrsEncoder srsEncoder, int newVideoBitrate) {
        try {
            Bundle b = new Bundle();
            b.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, newVideoBitrate);
            encoder.setParameters(b);
            srsEncoder.setEncoderBitrate(newVideoBitrate);
            // Recorded only after both calls succeed; if either throws IllegalStateException the
            // old rate remains the baseline.
            currentVBitrate = newVideoBitrate;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * The request is clamped to [min, max], with
     * max applied last so it wins. A change is applied only when it differs from the current rate
     * by more than the 5% step. For example, current 1,000,000 and request 1,040,000 gives a
     * difference of 40,000, which is not above 50,000, so nothing changes.
     */
    public void adaptBitrate(MediaCodec encoder, SrsEncoder srsEncoder, double dvBitrate) {
        try {
            int newVideoBitrate = (int) Math.round(dvBitrate);

            if (newVideoBitrate < minVBitrate)
                newVideoBitrate = minVBitrate;

            if (newVideoBitrate > maxVBitrate)
                newVideoBitrate = maxVBitrate;

            if (Math.abs(newVideoBitrate - currentVBitrate) > getVideoBitrateStep()) {
                modifyBitrate(encoder, srsEncoder, newVideoBitrate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
