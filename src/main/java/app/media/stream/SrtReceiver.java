/*
 * Pulls a live stream over SRT. open creates the binding if needed, releases the old socket on a
 * reconnect, and sets the pipeline's latency. It then opens and connects a socket and registers it
 * as RtmpSenderImpl does. If that fails, running is cleared and the listener hears that buffering
 * started. connect wraps open, so a missing native library stops the receiver and is reported
 * instead of thrown.
 */
package app.media.stream;

import com.lansatec.liteplayer.JNISrt;

import app.support.CrashReporter;

/**
 * Receives a live stream over SRT through the native binding.
 */
public class SrtReceiver extends StreamReceiver {

    public JNISrt srt;
    public final boolean lowLatency;
    public final boolean sending;
    /**
     * Download bandwidth in kbps the link reported, or -1 when unknown.
     */
    public final int bandwidthKbps;
    public long socketId = -1;

    public SrtReceiver(PlayerEventListener listener, JNISrt srt, boolean lowLatency, boolean sending, int bandwidthKbps) {
        this.listener = listener;
        this.srt = srt;
        this.lowLatency = lowLatency;
        this.sending = sending;
        this.bandwidthKbps = bandwidthKbps;
    }

    @Override
    public void connect(String url, boolean reconnect) {
        try {
            open(url, reconnect);
        } catch (LinkageError e) {
            // the native SRT library is missing on this device
            running = false;
            CrashReporter.report(new IllegalStateException("SRT is not available: " + e.getMessage()), false);
        }
    }

    public final void open(String url, boolean reconnect) {
        if (srt == null)
            srt = new JNISrt();
        if (reconnect)
            close();
        // With no pipeline yet, no latency is set.
        if (pipeline != null)
            pipeline.latencyUs = lowLatency ? PacketPipeline.LOW_LATENCY_US : PacketPipeline.NORMAL_LATENCY_US;
        socketId = srt.srtOpen(url, sending ? RtmpSenderImpl.SRT_MODE_SEND : RtmpSenderImpl.SRT_MODE_RECEIVE);
        if (socketId < 0 || srt.srtConnect(socketId) < 0) {
            running = false;
            if (listener != null)
                listener.onBufferingStart();
            return;
        }
        synchronized (srt.lock) {
            srt.socketId = socketId;
            srt.socketIds.add(socketId);
        }
        synchronized (JNISrt.openInstances) {
            JNISrt.openInstances.add(srt);
        }
        running = true;
    }

    @Override
    public byte[] receive() {
        // A binding that is no longer open stops the receive loop, because running is cleared.
        if (srt == null || srt.isNotOpen()) {
            running = false;
            return null;
        }
        return srt.srtRecv(socketId);
    }

    @Override
    public void close() {
        running = false;
        if (srt != null && socketId >= 0) {
            srt.close(true);
            socketId = -1;
        }
    }
}
