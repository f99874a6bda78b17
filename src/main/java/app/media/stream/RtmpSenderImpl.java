package app.media.stream;

import com.github.faucamp.simplertmp.RtmpHandler;
import com.lansatec.liteplayer.JNISrt;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.nio.ByteBuffer;

/**
 * Sends TS chunks to a stream server over SRT (srt://host:port, through the native SRT binding)
 * or plain UDP (udp://host:port). Connection events and the measured send rate go to the
 * handler.
 */
public class RtmpSenderImpl extends RtmpSender {

    /**
     * Mode passed to JNISrt.srtOpen for a socket that sends.
     */
    public static final int SRT_MODE_SEND = 1;
    /**
     * Chosen in connect whenever sending is false.
     */
    public static final int SRT_MODE_RECEIVE = 0;

    public JNISrt srt;
    public final RtmpHandler handler;
    public final boolean softEncoder;
    public final boolean sending;
    /**
     * Upload bandwidth in kbps the link reported, or -1 when unknown.
     */
    public final int bandwidthKbps;
    /**
     * -1 marks that no SRT socket is open; send, getPendingDataSize and close test it before using
     * srt.
     */
    public long socketId = -1;
    public DatagramSocket udpSocket;
    public InetSocketAddress udpTarget;
    public String url;
    public long sentBytes;
    /**
     * Start, in milliseconds, of the window that countSent measures the rate over.
     */
    public long rateWindowStart;

    public RtmpSenderImpl(JNISrt srt, RtmpHandler handler, boolean softEncoder, boolean sending, int bandwidthKbps) {
        this.srt = srt;
        this.handler = handler;
        this.softEncoder = softEncoder;
        this.sending = sending;
        this.bandwidthKbps = bandwidthKbps;
    }

    @Override
    public void connect(String url, boolean reconnect) {
        this.url = url;
        handler.notifyRtmpConnecting(url);
        try {
            // The old transport is released without notify, so the handler hears no stop in the
            // middle of a connect.
            if (reconnect)
                close(false);
            if (url.startsWith("srt://")) {
                if (srt == null)
                    srt = new JNISrt();
                socketId = srt.srtOpen(url, sending ? SRT_MODE_SEND : SRT_MODE_RECEIVE);
                // Only a valid id is recorded on the binding.
                if (socketId >= 0) {
                    synchronized (srt.lock) {
                        srt.socketId = socketId;
                        srt.socketIds.add(socketId);
                    }
                }
                // On failure the opened socket is closed and the id goes back to -1, so send falls
                // through to UDP or returns false; the handler gets a socket exception and never a
                // connected event.
                if (socketId < 0 || srt.srtConnect(socketId) < 0) {
                    if (socketId >= 0)
                        close(false);
                    socketId = -1;
                    handler.notifyRtmpSocketException(new SocketException("SRT connection failed: " + url));
                    return;
                }
                // The shared set is guarded by locking on the set itself and gains the binding
                // only after a successful connect.
                synchronized (JNISrt.openInstances) {
                    JNISrt.openInstances.add(srt);
                }
            } else if (url.startsWith("udp://")) {
                URI uri = URI.create(url);
                // A malformed URL or a missing port ends in an IllegalArgumentException, which the
                // catch below reports.
                udpTarget = new InetSocketAddress(uri.getHost(), uri.getPort());
                udpSocket = new DatagramSocket();
                udpSocket.connect(udpTarget);
            } else {
                handler.notifyRtmpIllegalArgumentException(new IllegalArgumentException("Unsupported stream address: " + url));
                return;
            }
            // The rate window restarts with each connection, so the first report covers only this
            // connection's bytes.
            rateWindowStart = System.currentTimeMillis();
            sentBytes = 0;
            handler.notifyRtmpConnected(url);
        } catch (SocketException e) {
            handler.notifyRtmpSocketException(e);
        } catch (IllegalArgumentException e) {
            handler.notifyRtmpIllegalArgumentException(e);
        } catch (LinkageError e) {
            // the native SRT library is missing on this device
            handler.notifyRtmpSocketException(new SocketException("SRT is not available: " + e.getMessage()));
        }
    }

    @Override
    public boolean send(ByteBuffer chunk) {
        // Reading the bytes moves the chunk's position to its limit.
        byte[] data = new byte[chunk.remaining()];
        chunk.get(data);
        try {
            // When both transports exist, SRT is used.
            if (srt != null && socketId >= 0) {
                if (srt.srtSend(socketId, data) < 0) {
                    handler.notifyRtmpDisconnected(url);
                    return false;
                }
            } else if (udpSocket != null) {
                udpSocket.send(new DatagramPacket(data, data.length));
            } else {
                return false;
            }
        } catch (IOException e) {
            handler.notifyRtmpIOException(e);
            return false;
        }
        countSent(data.length);
        return true;
    }

    /**
     * Reports the send rate in bits per second once a second.
     */
    public final void countSent(int length) {
        sentBytes += length;
        long now = System.currentTimeMillis();
        long elapsed = now - rateWindowStart;
        if (elapsed >= 1000) {
            // Example: 250,000 bytes in 1,250 ms gives 250000 * 8 * 1000 / 1250 = 1,600,000 bits
            // per second.
            handler.notifyRtmpVideoBitrateChanged(sentBytes * 8 * 1000.0 / elapsed);
            sentBytes = 0;
            rateWindowStart = now;
        }
    }

    @Override
    public long getPendingDataSize() {
        // A UDP connection reports nothing pending.
        if (srt != null && socketId >= 0)
            return srt.getSendBufInBytes(socketId);
        return 0;
    }

    @Override
    public void close(boolean notify) {
        if (srt != null && socketId >= 0) {
            srt.close(true);
            socketId = -1;
        }
        if (udpSocket != null) {
            udpSocket.close();
            udpSocket = null;
        }
        if (notify)
            handler.notifyRtmpStopped();
    }
}
