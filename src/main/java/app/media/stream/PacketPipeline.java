package app.media.stream;

import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns received TS chunks back into media frames: the PES of the video PID (0x100) and of the
 * audio PID (0x101) are reassembled, and each frame waits in its queue until its presentation
 * time (plus the playout latency) comes, then goes to the sink's decoder.
 */
public class PacketPipeline extends OfferwallManager {

    public static final int TS_PACKET_SIZE = 188;
    public static final int VIDEO_PID = 0x100;
    public static final int AUDIO_PID = 0x101;
    /**
     * Playout delay in microseconds, shorter for low-latency streams.
     */
    public static final long NORMAL_LATENCY_US = 1000000L;
    public static final long LOW_LATENCY_US = 300000L;

    public long latencyUs = NORMAL_LATENCY_US;
    public final SharedBuffer sharedBuffer = new SharedBuffer();
    public final MediaQueue audioQueue = new MediaQueue();
    public final MediaQueue videoQueue = new MediaQueue();
    public final Sink audioSink = new Sink();
    public final Sink videoSink = new Sink();

    @Override
    public void sendBuffer(ByteBuffer buffer) {
        while (buffer.remaining() >= TS_PACKET_SIZE) {
            int start = buffer.position();
            readTsPacket(buffer, start);
            buffer.position(start + TS_PACKET_SIZE);
        }
        videoQueue.deliver(videoSink, latencyUs);
        audioQueue.deliver(audioSink, latencyUs);
    }

    /**
     * Appends the payload of one TS packet to the PES of its PID; a payload start completes the
     * PES collected before it.
     */
    public final void readTsPacket(ByteBuffer buffer, int start) {
        if ((buffer.get(start) & 0xff) != 0x47)
            return;
        boolean unitStart = (buffer.get(start + 1) & 0x40) != 0;
        int pid = ((buffer.get(start + 1) & 0x1f) << 8) | (buffer.get(start + 2) & 0xff);
        if (pid != VIDEO_PID && pid != AUDIO_PID)
            return;
        int adaptation = (buffer.get(start + 3) >> 4) & 0x03;
        int offset = start + 4;
        if (adaptation == 2 || adaptation == 3)
            offset += 1 + (buffer.get(start + 4) & 0xff);
        if (adaptation == 2 || offset >= start + TS_PACKET_SIZE)
            return;
        synchronized (sharedBuffer.lock) {
            PesFrame frame = sharedBuffer.frames.get(pid);
            if (unitStart) {
                if (frame != null && frame.data.position() > 0)
                    complete(frame);
                if (frame == null) {
                    frame = new PesFrame(pid);
                    sharedBuffer.frames.put(pid, frame);
                }
            }
            if (frame == null)
                return;
            sharedBuffer.current = frame;
            int length = start + TS_PACKET_SIZE - offset;
            if (frame.data.remaining() < length) {
                // an oversized frame is dropped
                frame.data.clear();
                return;
            }
            for (int i = 0; i < length; i++)
                frame.data.put(buffer.get(offset + i));
        }
    }

    /**
     * Reads the PES header of a finished frame and queues its payload with the PTS in
     * microseconds.
     */
    public final void complete(PesFrame frame) {
        ByteBuffer pes = frame.data;
        pes.flip();
        try {
            if (pes.remaining() < 9 || pes.get(0) != 0 || pes.get(1) != 0 || pes.get(2) != 1)
                return;
            int headerLength = pes.get(8) & 0xff;
            long pts = 0;
            if ((pes.get(7) & 0x80) != 0) {
                pts = (((long) pes.get(9) & 0x0e) << 29)
                        | ((long) (pes.get(10) & 0xff) << 22)
                        | ((long) (pes.get(11) & 0xfe) << 14)
                        | ((long) (pes.get(12) & 0xff) << 7)
                        | ((pes.get(13) & 0xfe) >> 1);
            }
            int payloadStart = 9 + headerLength;
            if (payloadStart >= pes.limit())
                return;
            byte[] payload = new byte[pes.limit() - payloadStart];
            pes.position(payloadStart);
            pes.get(payload);
            MediaPacket packet = new MediaPacket(payload, new PacketInfo(pts * 1000 / 90));
            (frame.pid == VIDEO_PID ? videoQueue : audioQueue).store.add(packet);
        } finally {
            pes.clear();
        }
    }

    /**
     * The PES being collected for each PID; current is the one written last.
     */
    public static class SharedBuffer {
        public final Object lock = new Object();
        public final Map<Integer, PesFrame> frames = new HashMap<>();
        public PesFrame current;
    }

    public static class PesFrame {
        public final int pid;
        public final ByteBuffer data = ByteBuffer.allocate(2 * 1024 * 1024);

        public PesFrame(int pid) {
            this.pid = pid;
        }
    }

    public static class MediaPacket {
        public final byte[] data;
        public final PacketInfo info;

        public MediaPacket(byte[] data, PacketInfo info) {
            this.data = data;
            this.info = info;
        }
    }

    /**
     * Frames of one kind waiting for their presentation time.
     */
    public static class MediaQueue {
        public final PacketStore store = new PacketStore();
        public final StreamClock timer = new StreamClock();

        /**
         * Gives the sink every frame whose time, on the stream clock, has come.
         */
        public void deliver(Sink sink, long latencyUs) {
            while (true) {
                MediaPacket next = store.peek();
                if (next == null)
                    return;
                if (!timer.isDue(next.info.timestamp, latencyUs))
                    return;
                store.poll();
                if (sink.decoder != null)
                    sink.decoder.decode(next.data, next.info);
            }
        }
    }

    public static class PacketStore {
        public final List<MediaPacket> items = new ArrayList<>();

        public synchronized void add(MediaPacket packet) {
            items.add(packet);
        }

        public synchronized MediaPacket peek() {
            return items.isEmpty() ? null : items.get(0);
        }

        public synchronized MediaPacket poll() {
            return items.isEmpty() ? null : items.remove(0);
        }
    }

    /**
     * Maps stream time onto the device clock from the first frame on; reset() starts over.
     */
    public static class StreamClock {
        public long baseStreamUs = -1;
        public long baseClockUs;

        public synchronized void reset() {
            baseStreamUs = -1;
        }

        public synchronized boolean isDue(long streamUs, long latencyUs) {
            long nowUs = SystemClock.elapsedRealtime() * 1000;
            if (baseStreamUs < 0 || streamUs < baseStreamUs) {
                baseStreamUs = streamUs;
                baseClockUs = nowUs;
            }
            // the first frame plays latencyUs after it arrived, the others keep their spacing
            return nowUs - baseClockUs >= streamUs - baseStreamUs + latencyUs;
        }
    }

    /**
     * Where a queue's frames go.
     */
    public static class Sink {
        public MediaDecoder decoder;
    }
}
