/*
 * Runnable posted through a Handler that moves the thumbnail refill onto the activity's UI thread.
 * It carries the photo paths to PopulatePhotosTask.
 */
package app.broadcast.ui;

public class SharedPhotosPoster implements Runnable {

    @Override
    public void run() {
        controller.activity.runOnUiThread(new PopulatePhotosTask(this));

    }

    public SharedPhotosPoster(SharedPhotosController sharedPhotosController, String[] photos) {
        controller=sharedPhotosController;
        photoPaths=photos;

    }

    public final SharedPhotosController controller;
    public final String[] photoPaths;
}
