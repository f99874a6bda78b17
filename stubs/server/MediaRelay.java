package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Stands in for the app's media server: a small relay on this machine's loopback. A broadcaster's sender
 * (the app's RtmpSenderImpl, udp://) publishes MPEG-TS chunks to its UDP port; players get them, unchanged
 * and as they come, over HTTP at /live/&lt;stream name&gt;. Whatever follows the name after a space (the
 * player's " live=1" stream option) is not part of the name. UDP carries no stream name, so a new sender is
 * taken for the running broadcast that started last and has no sender yet.
 */
class MediaRelay {
    /** Chunks kept for a player that comes in while a stream runs (about 500 KB of TS). */
    static final int KEPT = 400;
    /** A player's response ends after this long without a chunk. */
    static final long IDLE_MS = 10000;

    /** One stream's latest chunks and how many it has had in all. */
    static final class Stream {
        final LinkedList<byte[]> chunks = new LinkedList<>();
        long count;
    }

    private final StandInServer server;
    private final DatagramSocket udp;
    private final Map<SocketAddress, String> senders = new HashMap<>();
    private final Map<String, Stream> streams = new HashMap<>();

    MediaRelay(StandInServer server) throws IOException {
        this.server = server;
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        Thread receiver = new Thread(this::receive, "stand-in-relay");
        receiver.setDaemon(true);
        receiver.start();
    }

    int port() {
        return udp.getLocalPort();
    }

    private void receive() {
        byte[] buffer = new byte[65536];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                String name = sender(packet.getSocketAddress());
                if (name == null) continue;
                Stream stream = stream(name);
                synchronized (stream) {
                    stream.chunks.add(Arrays.copyOf(packet.getData(), packet.getLength()));
                    if (stream.chunks.size() > KEPT) stream.chunks.removeFirst();
                    stream.count++;
                    stream.notifyAll();
                }
            } catch (Exception e) {
                if (!udp.isClosed()) e.printStackTrace();
            }
        }
    }

    /** The stream a sender publishes: known, or the newest running broadcast without a sender. */
    private String sender(SocketAddress from) throws Exception {
        synchronized (server.store) {
            String name = senders.get(from);
            if (name != null && server.store.broadcasts.containsKey(Long.parseLong(name))) return name;
            senders.remove(from);
            JSONObject newest = null;
            for (JSONObject b : server.store.broadcasts.values()) {
                if (senders.containsValue(String.valueOf(b.getLong("streamId")))) continue;
                if (newest == null || b.getLong("startDate") >= newest.getLong("startDate")) newest = b;
            }
            if (newest == null) return null;
            name = String.valueOf(newest.getLong("streamId"));
            senders.put(from, name);
            return name;
        }
    }

    private synchronized Stream stream(String name) {
        return streams.computeIfAbsent(name, k -> new Stream());
    }

    /** Plays /live/&lt;name&gt; to the exchange on a thread of its own (the HTTP pool stays free); closes it. */
    void play(HttpExchange ex) {
        String name = ex.getRequestURI().getPath().substring("/live/".length()).split(" ")[0];
        Thread player = new Thread(() -> {
            try (OutputStream out = ex.getResponseBody()) {
                ex.getResponseHeaders().set("Content-Type", "video/mp2t");
                ex.sendResponseHeaders(200, 0);
                Stream stream = stream(name);
                long next;
                synchronized (stream) {
                    next = stream.count - stream.chunks.size();
                }
                while (true) {
                    byte[] chunk;
                    synchronized (stream) {
                        long since = System.currentTimeMillis();
                        while (next >= stream.count && System.currentTimeMillis() - since < IDLE_MS) {
                            stream.wait(IDLE_MS);
                        }
                        if (next >= stream.count) break;
                        next = Math.max(next, stream.count - stream.chunks.size());
                        chunk = stream.chunks.get((int) (next - (stream.count - stream.chunks.size())));
                        next++;
                    }
                    out.write(chunk);
                    out.flush();
                }
            } catch (Exception e) {
                // the player went away
            } finally {
                ex.close();
            }
        }, "stand-in-player");
        player.setDaemon(true);
        player.start();
    }
}
