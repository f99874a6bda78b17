/*
 * Drains the sender's queue of outgoing buffers on its own thread while running is true, sending
 * and then clearing each one. Between drains it waits up to 10 ms on the signal object, so a
 * notify wakes it early.
 */
package app.media.stream;

import java.nio.ByteBuffer;

public class SendLoop implements Runnable {

    public final OfferwallManager sender;

    public SendLoop(OfferwallManager sender) {
        this.sender = sender;
    }

    @Override
    public void run() {

        while (sender.running) {

            try {
                while (true) {

                    boolean empty;

                    // The emptiness test and the poll take the lock separately, and the send runs
                    // outside it, so producers are not held up by a send.
                    synchronized (sender.sendQueue.lock) {
                        empty = sender.sendQueue.queue.isEmpty();
                    }

                    if (empty) {
                        break;
                    }

                    ByteBuffer buffer;

                    synchronized (sender.sendQueue.lock) {
                        buffer = sender.sendQueue.queue.poll();
                    }

                    sender.sendBuffer(buffer);
                    buffer.clear();
                }

                synchronized (sender.signal) {
                    try {
                        sender.signal.wait(10);
                    } catch (InterruptedException e) {
                        // An interrupt is passed on to the sender's worker thread.
                        sender.worker.interrupt();
                    }
                }

            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
