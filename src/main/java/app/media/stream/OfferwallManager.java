package app.media.stream;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Hands buffers from a producer thread to the worker that runs SendLoop: push() queues a buffer
 * and wakes the loop, which passes each one to sendBuffer in arrival order.
 */
public abstract class OfferwallManager {

    public volatile boolean running;
    public Thread worker;
    /**
     * Notified on every push, so the loop does not sit out its whole wait.
     */
    public final Object signal = new Object();
    public final SendQueue sendQueue = new SendQueue();

    /**
     * Queues the buffer for sendBuffer and wakes the loop.
     */
    public void push(ByteBuffer buffer) {
        synchronized (sendQueue.lock) {
            sendQueue.queue.add(buffer);
        }
        synchronized (signal) {
            signal.notify();
        }
    }

    /**
     * Called on the loop's thread for each queued buffer.
     */
    public abstract void sendBuffer(ByteBuffer buffer);

    public static class SendQueue {
        public final Object lock = new Object();
        public final ArrayDeque<ByteBuffer> queue = new ArrayDeque<>();
    }

    /**
     * Timing of one media packet handed to a decoder; timestamp is in microseconds.
     */
    public static class PacketInfo {
        public long timestamp;

        public PacketInfo(long timestamp) {
            this.timestamp = timestamp;
        }
    }
}
