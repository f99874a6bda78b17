/*
 * Lets the user pick or capture one image, uploads it as request 7, then adds the returned file id
 * to the cached photo order and closes. selectType chooses the source: "C" launches the camera
 * into a temp file in the cache directory, "F" opens the image picker and "E" opens a document
 * chooser; any other value launches nothing. Picker and chooser results upload straight from
 * onActivityResult, while a camera result only sets cameraResultReady so onResume performs the
 * upload. Each upload reply ends in onPostExecute, which finishes the activity.
 */
package com.mobile.eris.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import app.base.ui.BaseActivity;
import app.api.mapper.ActivityStack;
import app.api.mapper.AppState;
import app.api.mapper.AppUtils;
import app.image.PhotoPicker;
import app.support.CrashReporter;
import app.support.FileUtils;
import app.support.SessionManager;
import app.model.MessageRecord;
import app.model.ServerResult;
import app.network.RequestListener;
import app.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class SelectImageActivity extends BaseActivity implements RequestListener {
    public String selectType;
    public String uploadType;

    /**
     * Content URI of the camera's temp file; set only for selectType "C" and read in onResume.
     */
    public Uri pendingCameraUri = null;
    /**
     * Set when the camera returns RESULT_OK; onResume uploads only when both this and
     * pendingCameraUri are set, so resuming before the camera has returned does nothing.
     */
    private boolean cameraResultReady = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);

            // Request codes match those passed to startActivityForResult in onCreate: 1 for the
            // camera, 2 for the picker and 3 for the chooser.
            if (requestCode == 2 && resultCode == RESULT_OK) {
                // Select from library
                if (data != null) {
                    Uri uri = data.getData();

                    if (uri != null) {
                        String realPath = null;

                        try {
                            // A failure while resolving the path is swallowed here, leaving
                            // realPath null.
                            realPath = FileUtils.getFilePath(this, uri);
                        } catch (Throwable ex) {
                            // ignore
                        }

                        // The resolved file path is turned back into a content URI through
                        // PhotoPicker before upload.
                        uploadImage(PhotoPicker.toContentUri(new File(realPath)));
                    }
                }
            } else if (requestCode == 1) {
                // Camera capture
                if (resultCode == RESULT_OK) {
                    // Android delivers this result before onResume, so the flag is already set
                    // when onResume runs; a cancelled or failed capture closes the screen without
                    // uploading.
                    cameraResultReady = true;
                } else {
                    finish();
                }
            } else if (requestCode == 3 && resultCode == RESULT_OK) {
                // Select from external sources
                if (data != null) {
                    data.getStringExtra("data");
                    Uri uri = data.getData();
                    // With multiple selection allowed, the pick may arrive only as ClipData; then
                    // just the first item is uploaded.
                    if (uri == null && data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                        uri = data.getClipData().getItemAt(0).getUri();
                    }
                    if (uri != null) {
                        uploadImage(uri);
                    }
                }
            }
        } catch (Throwable ex) {
            CrashReporter.report(ex, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityStack activityStack = ActivityStack.instance;
        UpdateUserActivity activity = (UpdateUserActivity) activityStack.findLatestOf(UpdateUserActivity.class);

        try {
            this.selectType = getIntent().getStringExtra("selectType");
            this.uploadType = getIntent().getStringExtra("uploadType");

            if ("C".equals(this.selectType)) {
                // The camera writes into a temp file in the cache dir. Request code 1 marks the
                // capture as done in onActivityResult; the upload is driven from onResume once
                // that has happened and pendingCameraUri is set.
                pendingCameraUri = createTempImageUri();

                // If no URI was made or no app handles the capture intent, nothing is launched and
                // the screen stays open.
                if (pendingCameraUri != null) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        // EXTRA_OUTPUT makes the camera write the full image into the temp file
                        // rather than return a thumbnail in the result Intent.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraUri);
                        takePictureIntent.putExtra("savedFile", pendingCameraUri);

                        startActivityForResult(takePictureIntent, 1);
                    }
                }
            } else if ("F".equals(this.selectType)) {
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                Intent chooserIntent = Intent.createChooser(intent, "Select File");
                startActivityForResult(chooserIntent, 2);
            } else if ("E".equals(this.selectType)) {
                Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
                getContentIntent.setType("image/*");
                // Allowing multiple selection means a pick can come back as ClipData, which
                // onActivityResult handles.
                getContentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

                Intent chooserIntent = Intent.createChooser(getContentIntent, "File Browser");
                startActivityForResult(chooserIntent, 3);
            }
        } catch (Throwable ex) {
            // Any failure during setup, including an IOException from creating the temp file, is
            // reported and closes the screen.
            CrashReporter.report(ex, true);
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Uploads the camera target and closes this screen once the camera has returned a photo.
        if (this.pendingCameraUri != null && cameraResultReady) {
            uploadImage(pendingCameraUri);
            finish();
        }
    }

    /**
     * Passes the user id, the image URI as text and uploadType to executeUrls as request 7; a
     * failure here is reported and does not finish the screen, which otherwise closes in
     * onPostExecute.
     */
    public final void uploadImage(Uri uri) {
        MainActivity mainActivity = SessionManager.getInstance().activity;

        try {
            mainActivity.appManager.requestHelper.executeUrls(
                this,
                7,
                String.valueOf(AppState.instance.cache.userId),
                uri.toString(),
                uploadType
            );
        } catch(Throwable ex) {
            CrashReporter.report(ex, true);
        }
    }

    public final Uri createTempImageUri() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = Util.concatThree("JPEG_", timeStamp, "_");
        File storageDir = getCacheDir();
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        return PhotoPicker.toContentUri(image);
    }

    @Override
    public File getCacheDir() {
        return getApplicationContext().getCacheDir();
    }

    @Override
    public void onPostExecute(MainActivity activity, int requestType, ServerResult result) {
        // The finally block closes the screen after every reply, successful or not; a null result
        // throws inside the try, is reported, and still finishes.
        try {
            if (result.success) {
                if (requestType == 7) {
                    JSONObject data = result.response.getJSONObject("data");
                    Long fileId = data.getLong("fileId");
                    Long[] primitiveList;

                    MessageRecord[] profilePhotos = AppState.instance.cache.photoList;
                    // The new fileId goes after the existing photo ids; e.g. cached photos with
                    // messageIds 4 and 9 give [4, 9, fileId], and no cached photos give [fileId].
                    if (profilePhotos == null || profilePhotos.length == 0) {
                        primitiveList = new Long[] {fileId};
                    } else {
                        primitiveList = new Long[1 + profilePhotos.length];

                        for (int i = 0; i < profilePhotos.length; i++) {
                            primitiveList[i] = profilePhotos[i].messageId;
                        }

                        primitiveList[primitiveList.length - 1] = fileId;
                    }

                    AppState.instance.cache.setPhotosAndOrder(AppUtils.wrapIds(primitiveList));
                }
            } else {
                // On failure the server's message is shown through the main activity passed in.
                activity.showToast(result.message);
            }
        } catch (Throwable ex) {
            CrashReporter.report(ex, true);
        } finally {
            finish();
        }
    }

    @Override
    public String onPreExecute(MainActivity activity, int requestType, Object... params) {
        // No URL is built here for any request type; it always returns null.
        return null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
