/*
 * Runnable that stops audio recording on the controller's recorder, if one exists when it runs.
 */
package app.broadcast.ui;

public class PendingUpdateTask implements Runnable {
    @Override
    public void run() {
        if (owner.recorder != null) {
            owner.recorder.stopAudioRecording();
        }
    }

    public PendingUpdateTask(GiftDialogController controller) {

        this.owner = controller;
    }

    public final GiftDialogController owner;
}
