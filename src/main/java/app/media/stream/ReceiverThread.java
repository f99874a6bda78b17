package app.media.stream;

import java.nio.ByteBuffer;

/**
 * Moves received chunks into the receiver's pipeline. A second without data starts buffering on
 * the listener, and the next chunk ends it.
 */
public class ReceiverThread extends Thread {

    public final StreamReceiver receiver;
    public boolean buffering;

    public ReceiverThread(StreamReceiver receiver) {
        super("Stream receiver");
        this.receiver = receiver;
    }

    @Override
    public void run() {
        while (receiver.running) {
            byte[] data = receiver.receive();
            if (data == null || data.length == 0) {
                if (!buffering && receiver.listener != null)
                    receiver.listener.onBufferingStart();
                buffering = true;
                continue;
            }
            if (buffering && receiver.listener != null)
                receiver.listener.onBufferingEnd();
            buffering = false;
            receiver.pipeline.push(ByteBuffer.wrap(data));
        }
    }
}
