/*
 * Runs once permission is granted and writes the photo at the activity's current pager position to
 * a file, either for sharing or into the public Pictures directory. The file name is the image
 * view's share tag or, without one, the current time in milliseconds. In share mode the file is
 * passed to the social network share call as a stream. Otherwise the media scanner is asked to
 * index it and a toast confirms the download. Denial does nothing.
 */
package app.base.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import app.image.PhotoPicker;
import app.media.CallMediaRecorder;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.StringUtils;

import com.erra.dating.app.R;
import com.mobile.eris.activity.PhotoActivity;
import com.mobile.eris.social.SocialNetwork;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Class : PhotoSaveAction.
 */
public class PhotoSaveAction implements BaseActivity.PermissionCallback {

    public final PhotoActivity activity;
    public final boolean shareMode;

    public PhotoSaveAction(PhotoActivity activity, boolean shareMode) {
        this.activity = activity;
        this.shareMode = shareMode;
    }
    @Override
    public void onGranted() {
        try {
            // Only a view with a drawable is saved. The next step casts that drawable to
            // BitmapDrawable, and any failure along the way is reported by the catch below.
            ImageView view = (ImageView) activity.photoViews.get(activity.currentPosition);
            if (view != null && view.getDrawable() != null) {
                Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap();
                // Example: a view tagged 987654 under photos_share becomes 987654.jpg; an untagged
                // view is named after the current millisecond time.
                String fileName = (view.getTag(R.id.photos_share) != null ?
                        String.valueOf(view.getTag(R.id.photos_share)) : String.valueOf(DateUtils.currentTimeMillis()));

                File sdCard = null;
                if (shareMode) {
                    sdCard = CallMediaRecorder.getMediaFile(fileName, ".jpg");
                } else {
                    String dirpath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsoluteFile()+ "/" + fileName + ".jpg";
                    sdCard = new File(dirpath);
                }
                if (!sdCard.exists()) {
                    sdCard.createNewFile();
                }
                FileOutputStream fileWriter = new FileOutputStream(sdCard);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileWriter);
                } finally {
                    // Closing in finally releases the stream even when compress throws.
                    fileWriter.close();
                }

                if (shareMode) {
                    SocialNetwork.getInstance().shareContent(activity, null, Intent.EXTRA_STREAM, sdCard.getAbsolutePath(), "image/*");
                } else {
                    // The scan broadcast lets the media store pick up the newly written file.
                    Intent intent
                            = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, PhotoPicker.toContentUri(sdCard));
                    activity.sendBroadcast(intent);
                    String message = StringUtils.getString(R.string.photo_gallery_downloaded);
                    activity.showToast(message);
                }
            }
        } catch(Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    @Override
    public void onDenied() {}
}
