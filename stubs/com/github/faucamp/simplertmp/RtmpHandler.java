// Stand-in for com.github.faucamp.simplertmp.RtmpHandler, part of the RTMP publishing stack that
// net.midezo.yasea builds on, which no registry reachable for this build serves.
package com.github.faucamp.simplertmp;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.SocketException;

/**
 * Passes the RTMP sender's events, raised on its own thread, on to the listener on the main
 * thread: connection state, the measured video bitrate and errors.
 */
public class RtmpHandler extends Handler {

    /**
     * Receives the events of one RTMP publish. Rates are in bits per second, the frame rate in
     * frames per second.
     */
    public interface RtmpListener {

        void onRtmpConnecting(String message);

        void onRtmpConnected(String url);

        void onRtmpVideoStreaming();

        void onRtmpAudioStreaming();

        void onRtmpStopped();

        void onRtmpDisconnected(String url);

        void onRtmpVideoFpsChanged(double fps);

        void onRtmpVideoBitrateChanged(double bitrate);

        void onRtmpAudioBitrateChanged(double bitrate);

        void onRtmpSocketException(SocketException e);

        void onRtmpIOException(IOException e);

        void onRtmpIllegalArgumentException(IllegalArgumentException e);

        void onRtmpIllegalStateException(IllegalStateException e);
    }

    private final RtmpListener listener;

    public RtmpHandler(RtmpListener listener) {
        super(Looper.getMainLooper());
        this.listener = listener;
    }

    public void notifyRtmpConnecting(final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRtmpConnecting(message);
            }
        });
    }

    public void notifyRtmpConnected(final String url) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRtmpConnected(url);
            }
        });
    }

    public void notifyRtmpStopped() {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRtmpStopped();
            }
        });
    }

    public void notifyRtmpDisconnected(final String url) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRtmpDisconnected(url);
            }
        });
    }

    public void notifyRtmpVideoBitrateChanged(final double bitrate) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRtmpVideoBitrateChanged(bitrate);
            }
        });
    }

    public void notifyRtmpSocketException(final SocketException e) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRtmpSocketException(e);
            }
        });
    }

    public void notifyRtmpIOException(final IOException e) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRtmpIOException(e);
            }
        });
    }

    public void notifyRtmpIllegalArgumentException(final IllegalArgumentException e) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRtmpIllegalArgumentException(e);
            }
        });
    }
}
