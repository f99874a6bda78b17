/*
 * Runs a loop that pops the newest captured frame from the player's frameStack, wraps it in a
 * vision Frame and passes it to the detector. The loop runs until the texture view's surface
 * listener is cleared or the thread is interrupted.
 */
package app.broadcast.ui;

import android.view.TextureView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import app.support.CrashReporter;

public class FrameProcessor implements Runnable {
    public final PlaybackController player;
    public final TextureView textureView;
    public final Detector detector;

    public void run() {
        try {
            // Setting the texture view's SurfaceTextureListener to null, or interrupting this
            // thread, ends the loop. When the stack is empty, the loop checks again at once with
            // no wait.
            while (textureView.getSurfaceTextureListener() != null
                    && !Thread.interrupted()) {
                try {
                    // Popping takes the most recent frame, since frameStack is used as a stack.
                    if (!player.frameStack.isEmpty()) {
                        Frame frame = new Frame.Builder().setBitmap(
                                player.frameStack.pop()).build();
                        detector.receiveFrame(frame);
                    }
                } catch (Exception ex) {
                    CrashReporter.instance.report(ex, false);
                }
            }
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, false);
        }
    }

    public FrameProcessor(PlaybackController player, TextureView textureView,
            Detector detector) {
        this.player = player;
        this.textureView = textureView;
        this.detector = detector;
    }
}
