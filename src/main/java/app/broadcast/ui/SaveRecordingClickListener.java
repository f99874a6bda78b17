/*
 * Saves a finished recording to the public Movies folder under a millisecond timestamp name. It
 * then asks the media scanner to index the file, deletes the temporary recording, closes the
 * dialog and shows a confirmation toast.
 */
package app.broadcast.ui;

import android.content.Intent;
import android.os.Environment;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;
import com.mobile.eris.broadcast.BroadcastRecorderService;

import java.io.File;

import app.api.mapper.AppUtils;
import app.image.PhotoPicker;
import app.support.StringUtils;
import app.support.CrashReporter;
import app.support.DateUtils;

public class SaveRecordingClickListener implements View.OnClickListener {
    public final BroadcastRecorderService service;
    public final View dialogView;

    public SaveRecordingClickListener(BroadcastRecorderService broadcastRecorderService, View view) {
        service = broadcastRecorderService;
        dialogView = view;
    }

    @Override
    public void onClick(View v) {
        try {
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsoluteFile() + "/" + DateUtils.currentTimeMillis() + ".mp4";
            File newFile = new File(path);
            if (!newFile.exists())
                newFile.createNewFile();
            // The copy comes before the delete, so if the copy throws, the recording is kept and
            // the dialog stays open.
            AppUtils.copyFile(service.recordFile, newFile);
            // Scanning makes the new file appear in the gallery.
            service.broadcastActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, PhotoPicker.toUri(newFile)));
            service.recordFile.delete();
            AlertDialog dialog = (AlertDialog) dialogView.getTag();
            dialog.dismiss();
            service.broadcastActivity.showToast(StringUtils.getString(R.string.video_gallery_saved));
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }
}
