/*
 * Tells a controller callback that the stored controller has disconnected.
 * SessionTokenCreatedListener queues one of these when the controller was already closed before
 * its token arrived.
 */
package app.session.callbacks;

import androidx.media2.session.MediaController;

public final class DisconnectedRunnable
        implements MediaController.ControllerCallbackRunnable {
    public final MediaController controller;

    public DisconnectedRunnable(MediaController controller) {
        this.controller = controller;
    }

    @Override
    public void run(MediaController.ControllerCallback cb) {
        MediaController controller = this.controller;
        cb.onDisconnected(controller);
    }
}
