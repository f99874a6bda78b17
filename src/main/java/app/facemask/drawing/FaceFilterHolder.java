package app.facemask.drawing;

import com.google.android.gms.vision.Detector;

/**
 * Holds the face detector that processes a player's frames, and the lock its owner takes while
 * the processing is torn down.
 */
public class FaceFilterHolder {

    public final Object lock = new Object();
    public final FrameProcessor frameProcessor;

    public FaceFilterHolder(Detector<?> detector) {
        this.frameProcessor = new FrameProcessor(detector);
    }

    /**
     * Stops frame processing; frames handed over afterwards are ignored. The detector itself is
     * released by the owner.
     */
    public void release() {
        frameProcessor.active = false;
    }

    public static class FrameProcessor {

        public Detector<?> detector;
        public boolean active = true;

        public FrameProcessor(Detector<?> detector) {
            this.detector = detector;
        }
    }
}
