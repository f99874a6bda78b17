/*
 * Passes Muxer calls to an SrsMuxer whose sender is an RtmpSender, so samples go out over RTMP
 * instead of to a file. start must come before writes: it resets the SrsMuxer, sets its running
 * flag, connects the sender and starts a MuxerWorker thread. stop undoes this and closes the
 * sender. addTrack hands out 101 for AAC audio and 100 otherwise, and writeSampleData routes 100
 * to video and every other number to audio.
 */
package app.media.muxer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import app.media.stream.MuxerWorker;
import app.media.stream.RtmpSender;
import app.media.stream.RtmpSenderImpl;
import app.media.stream.SrsMuxer;

import com.github.faucamp.simplertmp.RtmpHandler;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

// Muxer that passes samples to an SrsMuxer, which sends them through an RTMP sender.
public class TsMuxer implements Muxer
{
    public SrsMuxer tsMuxer = null;


    public RtmpSender rtmpSender = null;

    /**
     * The sender is built first and then attached to the SrsMuxer, so later calls reach it through
     * tsMuxer.sender.
     */
    public TsMuxer(RtmpHandler rtmpHandler, boolean useSoftEncoder) {
        rtmpSender = new RtmpSenderImpl(null, rtmpHandler, useSoftEncoder, true, -1);
        tsMuxer = new SrsMuxer();
        tsMuxer.sender = rtmpSender;
    }
    @Override
    public int addTrack(MediaFormat format) {
        // Audio tracks get 101, everything else 100.
        return format.getString(MediaFormat.KEY_MIME).contentEquals(MediaFormat.MIMETYPE_AUDIO_AAC) ? 101 : 100;
    }

    /**
     * Clears leftover state before running is set, so writeSampleData accepts samples only after
     * the reset; filePath is used as the sender's connection target.
     */
    @Override
    public void start(String filePath) {
        tsMuxer.clearAll();
        tsMuxer.running = true;
        tsMuxer.sender.connect(filePath, false);
        tsMuxer.worker = new Thread(new MuxerWorker(tsMuxer));
        tsMuxer.worker.start();
    }

    @Override
    public void stop() {
        try {
            try {
                // Clearing running first makes writeSampleData drop samples while the worker shuts
                // down; the join waits at most 5 seconds.
                tsMuxer.running = false;
                if (tsMuxer.worker != null) {
                    try {
                        tsMuxer.worker.interrupt();
                        tsMuxer.worker.join(5000L);
                        tsMuxer.worker = null;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                tsMuxer.clearAll();
                Log.i("SrsTSMuxer", "SrsTSMuxer closed");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Sits in the outer try so the sender is still closed when stopping the worker or
            // clearing fails.
            rtmpSender.close(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo, boolean isAudioFrame) {
        try {
            if (tsMuxer.running) {
                if (100 == trackIndex) {
                    tsMuxer.writeVideo(byteBuf, bufferInfo, isAudioFrame);
                } else {
                    tsMuxer.writeAudio(byteBuf, bufferInfo);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public AtomicInteger getVideoFrameCacheNumber() {
        // Re-check the sender's pending data at most once per interval.
        if (System.currentTimeMillis() - tsMuxer.lastCacheCheckTime > tsMuxer.cacheCheckInterval) {
            // Above 132000 pending, 40 is reported and checks run every 100 ms; nothing here
            // widens the interval again. Example: last check at 1000 ms and a call at 1050 ms
            // returns the stored value without asking the sender.
            if (tsMuxer.sender.getPendingDataSize() > 132000L) {
                tsMuxer.videoFrameCacheNumber.set(40);
                tsMuxer.cacheCheckInterval = 100;
            } else {
                tsMuxer.videoFrameCacheNumber.set(0);
            }
            tsMuxer.lastCacheCheckTime = System.currentTimeMillis();
        }
        return tsMuxer.videoFrameCacheNumber;
    }

    @Override
    public void setVideoResolution(int width, int height) {
        // The resolution is not used by this muxer.
    }
}
