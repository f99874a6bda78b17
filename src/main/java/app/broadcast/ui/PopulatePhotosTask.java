/*
 * Runnable that refills the shared-photos view with the poster's paths. SharedPhotosPoster runs it
 * on the UI thread.
 */
package app.broadcast.ui;

public class PopulatePhotosTask implements Runnable {
    @Override
    public void run() {
        poster.controller.populateSharedPhotos(poster.controller.sharedPhotosView, poster.photoPaths);
    }

    public PopulatePhotosTask(SharedPhotosPoster poster) {
        this.poster=poster;
    }

    public final SharedPhotosPoster poster;
}
