package app.media.stream;

import app.support.CrashReporter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Arrays;

/**
 * Receives TS chunks sent to the local port of a udp://host:port address.
 */
public class UdpReceiver extends StreamReceiver {

    public DatagramSocket socket;
    /**
     * One UDP chunk holds at most seven 188-byte TS packets.
     */
    public final byte[] buffer = new byte[188 * 7];

    @Override
    public void connect(String url, boolean reconnect) {
        try {
            if (reconnect)
                close();
            socket = new DatagramSocket(URI.create(url).getPort());
            socket.setSoTimeout(1000);
            running = true;
        } catch (IOException e) {
            CrashReporter.report(e, false);
        }
    }

    @Override
    public byte[] receive() {
        try {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            return Arrays.copyOf(packet.getData(), packet.getLength());
        } catch (SocketTimeoutException e) {
            return null;
        } catch (Exception e) {
            // the socket was closed or failed: the receiving ends
            running = false;
            return null;
        }
    }

    @Override
    public void close() {
        running = false;
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
