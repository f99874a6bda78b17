/*
 * Shares a photo or the device screen into a live broadcast and keeps a history of recently shared
 * photos. showSharedPhotosDialog reads the history from preferences. It either shows a dialog of
 * up to six thumbnails or goes straight to the system picker. Tapping a thumbnail calls
 * saveSharedPhoto, which shows the photo through showSharedContent and moves its path into the
 * history. showSharedContent always hides both overlays, ends any screen share, pauses the camera,
 * then shows the requested overlay and sends a status code. Each stop button unpauses the camera
 * only when liveWasOn is true. The dialog and its view are built once and reused.
 */
package app.broadcast.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import app.chat.photo.ChatWallpaper;
import app.image.LayoutUtils;
import app.image.PhotoPicker;
import app.support.CrashReporter;
import app.support.PreferenceStore;
import app.support.StringUtils;

import com.erra.dating.app.R;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.broadcast.BroadcastScreenSharingService;

import net.midezo.yasea.SrsPublisher;

public class SharedPhotosController {
    public LiveVideoBroadcastActivity activity;
    public BroadcastScreen broadcastController;
    /**
     * This is created on the first showSharedPhotosDialog call with photos and reused afterwards.
     */
    public AlertDialog sharedPhotosDialog = null;
    public View sharedPhotosView = null;
    /**
     * This records whether the broadcast had started before any share overlay was visible. The
     * stop buttons read it to decide whether to unpause the camera.
     */
    public boolean liveWasOn;

    public SharedPhotosController(LiveVideoBroadcastActivity liveVideoBroadcastActivity,
                                  BroadcastScreen broadcastController) {
        this.activity = liveVideoBroadcastActivity;
        this.broadcastController = broadcastController;
    }

    /**
     * shareType must be "photoSharing" or "screenSharing". Any other value still hides the
     * overlays, stops sharing and pauses the camera, but shows nothing. Exceptions are reported,
     * not thrown.
     */
    public void showSharedContent(String shareType, final String filePath) {

        try {
            // The value is captured only when no overlay is showing. Switching straight from one
            // share to another therefore keeps the state from before the first share.
            if (!isSharingVisible()) {
                liveWasOn = activity.broadcasterService.broadcastStarted;
            }
            final View photoSharingLayout = activity.findViewById(R.id.broadcast_photo_sharing_layout);
            final View photoSharingButtons = activity.findViewById(R.id.broadcast_photo_sharing_button);
            final View screenSharingLayout = activity.findViewById(R.id.broadcast_screen_sharing_layout);
            final View screenSharingButtons = activity.findViewById(R.id.broadcast_screen_sharing_button);
            // All four views are hidden first, so only the overlay chosen below ends up visible.
            photoSharingLayout.setVisibility(View.GONE);
            photoSharingButtons.setVisibility(View.GONE);
            screenSharingLayout.setVisibility(View.GONE);
            screenSharingButtons.setVisibility(View.GONE);
            // An existing service is stopped to end any running screen share. The first call
            // creates the service, so the later sendPhotoShareInfo and stopScreenSharing calls
            // have one.
            if (activity.screenSharingService != null) {
                activity.screenSharingService.stopScreenSharing();
            } else {
                activity.screenSharingService = new BroadcastScreenSharingService(activity);
            }
            broadcastController.setCameraPaused(true);

            if ("photoSharing".equals(shareType)) {
                // The local preview is decoded with a size argument of 1200. The copy sent to the
                // stream is decoded separately below with 1000.
                Bitmap bitmap = decodeBitmap(filePath, 1200);
                ImageView photo = (ImageView) activity.findViewById(R.id.broadcast_photo_sharing_image);
                photo.setImageDrawable(new BitmapDrawable(activity.getResources(), bitmap));
                photoSharingLayout.setVisibility(View.VISIBLE);
                photoSharingButtons.setVisibility(View.VISIBLE);
                int margin = LayoutUtils.dpToPx(activity, 7);
                // This places the stop button 7 dp below the bottom edge of the top counters.
                photoSharingButtons.setY(broadcastController.getTopCountsBottom() + margin);
                photoSharingButtons.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Status 452 is sent by both stop buttons.
                            activity.screen.apiClient.setStatus(452);
                            SrsPublisher publisher = activity.screenSharingService.broadcastActivity.broadcasterService.publisher;
                            if (publisher != null) {
                                // The publisher is reached through the sharing service's activity.
                                // A null publisher is skipped.
                                publisher.setPhotoShareInfo(null);
                            }
                            photoSharingLayout.setVisibility(View.GONE);
                            photoSharingButtons.setVisibility(View.GONE);
                            // The camera stays paused if the broadcast was not live when sharing
                            // began.
                            if (liveWasOn) {
                                broadcastController.setCameraPaused(false);
                            }
                        } catch (Exception e) {
                            CrashReporter.instance.report(e, true);
                        }
                    }
                });

                Bitmap bitmap2 = decodeBitmap(filePath, 1000);
                activity.screenSharingService.sendPhotoShareInfo(bitmap2, false, true);
                // Status 451 is sent once the photo has been handed to the sharing service.
                activity.screen.apiClient.setStatus(451);
            } else if ("screenSharing".equals(shareType)) {
                activity.keepOpen = true;
                screenSharingLayout.setVisibility(View.VISIBLE);
                screenSharingButtons.setVisibility(View.VISIBLE);
                int margin = LayoutUtils.dpToPx(activity, 7);
                screenSharingButtons.setY(broadcastController.getTopCountsBottom() + margin);
                screenSharingButtons.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            activity.screen.apiClient.setStatus(452);
                            activity.screenSharingService.stopScreenSharing();
                            screenSharingLayout.setVisibility(View.GONE);
                            screenSharingButtons.setVisibility(View.GONE);
                            if (liveWasOn) {
                                broadcastController.setCameraPaused(false);
                            }
                        } catch (Exception e) {
                            CrashReporter.instance.report(e, true);
                        }
                    }
                });
                // Status 453 is sent when the screen-sharing overlay is shown.
                activity.screen.apiClient.setStatus(453);
            }

        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Returns true if either share overlay is VISIBLE. Both views must exist in the activity
     * layout, or this throws.
     */
    public final boolean isSharingVisible() {
        final View photoSharingLayout = activity.findViewById(R.id.broadcast_photo_sharing_layout);
        final View screenSharingLayout = activity.findViewById(R.id.broadcast_screen_sharing_layout);
        return photoSharingLayout.getVisibility() == View.VISIBLE
                || screenSharingLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Decodes with ARGB_8888 through ChatWallpaper and passes newDimensions straight through.
     * Callers use 1200 for the preview, 1000 for the stream and 600 for thumbnails.
     * populateSharedPhotos checks the result for null.
     */
    public final Bitmap decodeBitmap(String filePath, int newDimensions) {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return ChatWallpaper.instance.decodeSampledBitmap(filePath,
                bitmapOptions, true, newDimensions, true, false);
    }

    /**
     * The history is one "|"-separated string under BROADCAST_SHARED_PHOTOS. For example,
     * "a.jpg|b.jpg" becomes ["a.jpg", "b.jpg"]. A missing or empty value opens the picker
     * directly. Any Throwable is reported.
     */
    public void showSharedPhotosDialog() {

        try {
            SharedPreferences prefs = MainActivity.appManager.preferences.prefs;
            String photoPaths = null;
            if (prefs != null) {
                photoPaths = prefs.getString("BROADCAST_SHARED_PHOTOS", null);
            }
            String[] photos = null;
            if (!StringUtils.isEmpty(photoPaths)) {
                photos = photoPaths.split("\\|");
            }

            if (photos != null && photos.length > 0) {

                // The first time, the dialog is built and filled synchronously. Later calls reuse
                // it and post a refill so the thumbnails reflect the current history.
                if (sharedPhotosDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RoundedDialogNoTitle);
                    sharedPhotosView = activity.getLayoutInflater().inflate(R.layout.broadcast_shared_photos, null);
                    builder.setView(sharedPhotosView);
                    sharedPhotosDialog = builder.create();
                    populateSharedPhotos(sharedPhotosView, photos);
                } else {
                    // new Handler() binds to the calling thread's Looper. The refill therefore
                    // runs after show() below, on a later pass of that loop.
                    new Handler().post(new SharedPhotosPoster(this, photos));
                }
                sharedPhotosDialog.show();

            } else {
                openSharePicker();
            }

        } catch (Throwable t) {
            CrashReporter.instance.report(t, true);
        }
    }

    /**
     * keepOpen is set before leaving for the picker. The PhotoPicker is created once and reused.
     * The picked result returns to the activity with request code 3.
     */
    public final void openSharePicker() {
        try {
            activity.keepOpen = true;
            if (activity.photoPicker == null) {
                activity.photoPicker = new PhotoPicker();
            }
            Intent pickerIntent = activity.photoPicker.createPickerIntent(false, false, true, false);
            activity.startActivityForResult(pickerIntent, 3);
        } catch (Throwable t) {
            CrashReporter.instance.report(t, true);
        }
    }

    /**
     * Fills up to six fixed thumbnail slots in order and wires each one to share its path. A path
     * whose bitmap decodes to null is skipped without using a slot, so the filled slots stay
     * contiguous. For example, [a, b (fails), c] puts a in slot 1 and c in slot 2, and slots 3 to
     * 6 get the placeholder.
     */
    public final void populateSharedPhotos(View photosView, final String[] photos) {

        try {

            View photoView;

            AppCompatButton selectNew = photosView.findViewById(R.id.broadcast_shared_photos_selectnew);
            TextView cancel = photosView.findViewById(R.id.broadacast_shared_photos_cancel);

            // Both buttons dismiss the shared dialog field, so this view must be the one inside
            // sharedPhotosDialog.
            selectNew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sharedPhotosDialog.dismiss();
                    openSharePicker();
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sharedPhotosDialog.dismiss();
                }
            });

            Bitmap bitmap;

            int photosCount = photos.length;
            // The cap matches the six slots. Paths beyond the sixth are ignored.
            if (photosCount > 6) {
                photosCount = 6;
            }

            int viewIndex = 1;

            for (int a = 0; a < photosCount; a++) {
                final String path = photos[a];
                bitmap = decodeBitmap(path, 600);
                if (bitmap != null) {
                    ImageView photo = null;
                    if (viewIndex == 1) {
                        photoView = photosView.findViewById(R.id.broadacast_shared_photo1);
                        photo = (ImageView) photoView;
                    } else if (viewIndex == 2) {
                        photoView = photosView.findViewById(R.id.broadacast_shared_photo2);
                        photo = (ImageView) photoView;
                    } else if (viewIndex == 3) {
                        photoView = photosView.findViewById(R.id.broadacast_shared_photo3);
                        photo = (ImageView) photoView;
                    } else if (viewIndex == 4) {
                        photoView = photosView.findViewById(R.id.broadacast_shared_photo4);
                        photo = (ImageView) photoView;
                    } else if (viewIndex == 5) {
                        photoView = photosView.findViewById(R.id.broadacast_shared_photo5);
                        photo = (ImageView) photoView;
                    } else if (viewIndex == 6) {
                        photoView = photosView.findViewById(R.id.broadacast_shared_photo6);
                        photo = (ImageView) photoView;
                    }

                    if (photo != null) {
                        photo.setImageBitmap(bitmap);
                        ((View) photo.getParent()).setVisibility(View.VISIBLE);
                        photo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Picking a thumbnail closes the dialog and goes through
                                // saveSharedPhoto, which both shows the photo and updates the
                                // history.
                                sharedPhotosDialog.dismiss();
                                saveSharedPhoto(path);
                            }
                        });
                    }
                    // viewIndex advances only for decoded photos, which keeps the slots
                    // contiguous.
                    viewIndex++;
                }
            }

            int[] slotIds = {R.id.broadacast_shared_photo1, R.id.broadacast_shared_photo2,
                    R.id.broadacast_shared_photo3, R.id.broadacast_shared_photo4,
                    R.id.broadacast_shared_photo5, R.id.broadacast_shared_photo6};
            // The leftover slots get the placeholder and lose their click listener, so a refill
            // with fewer photos cannot share a stale path. Their parent containers keep whatever
            // visibility they already had.
            for (; viewIndex <= 6; viewIndex++) {
                ImageView unused = (ImageView) photosView.findViewById(slotIds[viewIndex - 1]);
                if (unused != null) {
                    unused.setOnClickListener(null);
                    unused.setImageResource(R.drawable.background_nophoto);
                }
            }

        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Shows the photo first, then records the path at the front of the history, capped at six
     * entries. If showing fails inside showSharedContent, that method reports the error and the
     * history is still updated.
     */
    public void saveSharedPhoto(String path) {

        try {
            showSharedContent("photoSharing", path);

            //Store last 6 uses shared photos
            PreferenceStore preferenceStore = MainActivity.appManager.preferences;
            SharedPreferences prefs = preferenceStore.prefs;
            String photos = null;
            if (prefs != null) {
                photos = prefs.getString("BROADCAST_SHARED_PHOTOS", null);
            }
            if (StringUtils.isEmpty(photos)) {
                // An empty history becomes "", which splits to [""], so the contains check below
                // is false for any real path.
                photos = "";
            }

            // Compared against whole entries. A path already in the history keeps its current
            // position.
            if (!Arrays.asList(photos.split("\\|")).contains(path)) {
                // For example, "b|c" plus a gives "a|b|c". An empty history gives "a|", and its
                // trailing empty piece is dropped when the string is split on read. A path that
                // contains "|" would be stored as several entries.
                String updatedPaths = path.concat("|").concat(photos);
                String[] photoPaths = updatedPaths.split("\\|");
                // For example, seven entries "g|a|b|c|d|e|f" are rebuilt as "g|a|b|c|d|e|". The
                // oldest entry is lost and the trailing "|" is harmless on read.
                if (photoPaths.length > 6) {
                    updatedPaths = "";
                    for (int a = 0; a < 6; a++) {
                        updatedPaths = updatedPaths.concat(photoPaths[a]).concat("|");
                    }
                }
                SharedPreferences storePrefs = preferenceStore.prefs;
                if (storePrefs != null) {
                    SharedPreferences.Editor editor = storePrefs.edit();
                    editor.putString("BROADCAST_SHARED_PHOTOS", updatedPaths);
                    // apply() writes asynchronously. A later read in the same process still sees
                    // the new value.
                    editor.apply();
                }
            }

        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }

    }
}
