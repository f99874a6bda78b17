package app.media.stream;

import app.support.CrashReporter;

/**
 * Everything one live stream playback runs: the receiver, the pipeline that paces the frames, and
 * the two decoders.
 */
public class StreamSession {

    public String tag = "StreamSession";
    public StreamReceiver receiver;
    public PacketPipeline pipeline = new PacketPipeline();
    public VideoDecoder videoDecoder = new VideoDecoder();
    public AudioDecoder audioDecoder = new AudioDecoder();

    /**
     * Closes the connection, ends the pipeline's loop and stops both decoders.
     */
    public void stop() {
        try {
            if (receiver != null)
                receiver.close();
            pipeline.running = false;
            if (pipeline.worker != null) {
                pipeline.worker.interrupt();
                pipeline.worker = null;
            }
            videoDecoder.stop();
            audioDecoder.stop();
        } catch (Exception e) {
            CrashReporter.report(e, false);
        }
    }
}
