package app.media.stream;

import java.nio.ByteBuffer;

/**
 * Sends the muxer's queued TS chunks through its sender until the muxer stops running.
 */
public class MuxerWorker implements Runnable {

    public final SrsMuxer muxer;

    public MuxerWorker(SrsMuxer muxer) {
        this.muxer = muxer;
    }

    @Override
    public void run() {
        while (muxer.running) {
            ByteBuffer chunk = muxer.tsQueue.packets.poll();
            if (chunk == null) {
                synchronized (muxer.lock) {
                    try {
                        muxer.lock.wait(10);
                    } catch (InterruptedException e) {
                        // stop() interrupts to end the loop
                        return;
                    }
                }
                continue;
            }
            muxer.sender.send(chunk);
        }
    }
}
