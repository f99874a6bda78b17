/*
 * Builds a chooser for taking or picking photos, turns the returned result into local file paths
 * and uploads them, then records the file ids the server sends back. createPickerIntent stores the
 * upload mode in uploadType, fromMessage, verificationPhoto and groupPhoto and makes a fresh
 * tempFile for the camera. handleActivityResult then calls resolveResultPaths, which reads that
 * tempFile, and upload sends the "|"-joined paths with request id 7. onPostExecute reads the same
 * mode fields to route each returned id, so one instance must carry a pick from intent to
 * response.
 */
package app.image;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.os.StrictMode;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.erra.dating.app.R;
import com.google.android.gms.common.util.CollectionUtils;
import com.mobile.eris.activity.MainActivity;

import app.api.mapper.ActivityStack;
import app.api.mapper.AdAwareBaseAdapter;
import app.api.mapper.AppState;
import app.api.mapper.AppUtils;
import app.media.CallMediaRecorder;
import app.model.ServerResult;
import app.network.RequestListener;
import app.support.CrashReporter;
import app.support.FileUtils;
import app.support.SessionManager;
import app.support.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PhotoPicker implements RequestListener {

    public static PhotoPicker instance = new PhotoPicker();
    /**
     * Refreshed with the tag or photo list after a successful upload; may be null.
     */
    public AdAwareBaseAdapter listener;
    public UploadCallback uploadCallback;
    /**
     * Last file made by createTempImageFile; the camera writes here and resolveResultPaths falls
     * back to it.
     */
    public File tempFile;
    /**
     * Upload kind sent by upload, set in createPickerIntent.
     */
    public String uploadType;
    public boolean fromMessage;
    public boolean verificationPhoto;
    public boolean groupPhoto;

    public PhotoPicker() { }

    public PhotoPicker(UploadCallback uploadCallback) {
        this.uploadCallback = uploadCallback;
    }

    public PhotoPicker(AdAwareBaseAdapter listener) {
        this.listener = listener;
        this.uploadCallback = null;
    }

    public PhotoPicker(AdAwareBaseAdapter listener, UploadCallback uploadCallback) {
        this.listener = listener;
        this.uploadCallback = uploadCallback;
    }

    /**
     * When Uri.fromFile throws, the absolute path is parsed instead, giving a Uri with no scheme.
     */
    public static Uri toUri(File f) {
        try {
            return Uri.fromFile(f);
        } catch (Exception ae) {
            return Uri.parse(f.getAbsolutePath());
        }
    }

    /**
     * The cache-dir file gets a random name ending in ".tmp", since a null suffix means ".tmp". On
     * failure the fallback is a fixed name under the media dir that is not created here, so
     * repeated fallbacks with one prefix share one path.
     */
    public static File createTempFile(Context context, String prefix) {
        File file = null;
        try {
            file = File.createTempFile(prefix, null, context.getCacheDir());
        } catch (Exception tmpExp) {
            file = new File(CallMediaRecorder.getMediaDir(), prefix);
        }
        return file;
    }

    /**
     * Adds at most one copy of target, pinned to the first activity that resolves it, because of
     * the break. When none resolve or the lookup throws, baseList comes back unchanged and the
     * error is reported.
     */
    public static List<Intent> addPackageIntent(Context context, List<Intent> baseList, Intent target) {
        try {
            List<ResolveInfo> targets = context.getPackageManager().queryIntentActivities(target, 0);
            for (ResolveInfo resolveInfo : targets) {
                String packageName = resolveInfo.activityInfo.packageName;
                Intent intent = new Intent(target);
                intent.setPackage(packageName);
                baseList.add(intent);
                break;
            }
        } catch (Exception e1) {
            CrashReporter.instance.report(e1, true);
        }
        return baseList;
    }

    /**
     * From Android N on, FileProvider gives a content Uri under the package name plus ".provider".
     * It is kept only if it resolves to an existing local path, directly or by copying to a temp
     * file. Otherwise, and on any exception such as no current activity, the plain Uri from toUri
     * is returned.
     */
    public static Uri toContentUri(File f) {
        Context context = null;
        Uri photoURI = null;
        try {
            context =  ActivityStack.instance.getCurrentActivity().getApplicationContext();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && context!=null && f!=null) {
                photoURI = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", f);
            } else {
                photoURI = toUri(f);
            }
            String path = null;
            try {
                path = FileUtils.getFilePath(context, photoURI);
            } catch (Exception pe) { }
            if (path==null) {
                // The copied file's path is only checked for existence, not returned.
                path = FileUtils.copyUriToTempFile(context, photoURI);
            }
            if (path== null || !new File(path).exists()) {
               return toUri(f);
            }
        } catch (Exception e1) {
            return toUri(f);
        }
        return photoURI;
    }

    public File getTempImageFile() {
        return createTempImageFile(SessionManager.getInstance().activity.getApplicationContext());
    }

    public File createTempImageFile(Context context) {
        this.tempFile = createTempFile(context, "tempImage");
        return this.tempFile;
    }

    /**
     * Each source is tried only when the earlier ones found nothing: the temp file when there is
     * no result intent or its data Uri names the temp file, then clip data, then the data Uri,
     * then EXTRA_STREAM, then the temp file again. Each Uri becomes a path plus "|", so two picks
     * give "a|b|". Null comes back only when tempFile is null and the intent yields no Uri.
     */
    public String resolveResultPaths(Context context, Intent data) {
        String resolvedPaths = "";
        List<Uri> resolvedUris = new ArrayList<>();
        boolean isRegularPickException = tempFile != null && (data==null || (data.getData()!=null && data.getData().toString().contains(tempFile.toString())));
        if (isRegularPickException) {
            Uri photoURI = toContentUri(tempFile);
            resolvedUris.add(photoURI);
        }
        if (resolvedUris.size()==0 && data!=null && data.getClipData()!=null && data.getClipData().getItemCount()>0) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                if (!StringUtils.isEmptyUri(data.getClipData().getItemAt(i).getUri())) {
                    resolvedUris.add(data.getClipData().getItemAt(i).getUri());
                }
            }
        }
        if (resolvedUris.size()==0 && data!=null && !StringUtils.isEmptyUri(data.getData())) {
            resolvedUris.add(data.getData());
        }
        if (resolvedUris.size()==0 && data!=null) {
            ArrayList<Parcelable> list = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list!=null && list.size()>0) {
                for (Parcelable parcelable : list) {
                    Uri uri = (Uri) parcelable;
                    resolvedUris.add(uri);
                }
            }
        }
        // Camera captures can also come back with a result intent that carries no URI; the file
        // written through EXTRA_OUTPUT is used then.
        if (resolvedUris.size()==0 && tempFile != null) {
            resolvedUris.add(toContentUri(tempFile));
        }
        if (resolvedUris.size()>0) {
            for (Uri uri : resolvedUris) {
                if (uri != null) {
                    String path = null;
                    try {
                        // getFilePath failures are ignored so the copy fallback still runs.
                        path = FileUtils.getFilePath(context, uri);
                    } catch (Exception pe) { }
                    if (path==null) {
                        path = FileUtils.copyUriToTempFile(context, uri);
                    }
                    // With no path from either step, the raw Uri string is used and shown in a
                    // toast, so no entry is empty.
                    if (StringUtils.isEmpty(path)) {
                        ActivityStack.instance.getCurrentActivity().showToast("Path problem : " + uri);
                        path = uri.toString();
                    }
                    resolvedPaths = resolvedPaths + (path + "|");
                }
            }
            return resolvedPaths;
        }
        return null;
    }

    public Intent createPickerIntent(boolean temporary, boolean cameraOnly, boolean verificationPhoto, boolean groupPhoto) {
        try {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        } catch (Exception e1) {
            CrashReporter.instance.report(e1, true);
        }
        Context appContext = ActivityStack.instance.getCurrentActivity().getApplicationContext();
        this.fromMessage = temporary;
        this.verificationPhoto = verificationPhoto;
        this.groupPhoto = groupPhoto;
        // Precedence is message, then verification, then group, else profile photo. All three
        // flags are stored even when an earlier case wins, and onPostExecute checks them in the
        // same order.
        if (fromMessage) {
            this.uploadType = "fileSendUploaderForMsg";
        } else {
            if (verificationPhoto) {
                this.uploadType = "verificationPhoto";
                this.verificationPhoto = verificationPhoto;
            } else {
                if (groupPhoto) {
                    this.uploadType = "groupPhoto";
                    this.groupPhoto = groupPhoto;
                } else {
                    this.uploadType = "profilePhoto";
                }
            }
        }

        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePhotoIntent.putExtra("return-data", true);
        // Every call makes a new temp file and replaces tempFile, so a result must be resolved
        // before the next picker is built.
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, toContentUri(createTempImageFile(appContext)));
        if (cameraOnly) {
            return takePhotoIntent;
        }
        List<Intent> galleryIntents = new ArrayList<>();
        Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getIntent.addCategory(Intent.CATEGORY_OPENABLE);
        getIntent.setType("image/*");
        // Verification picks allow one image; other modes let the gallery return several, which
        // arrive as clip data.
        if (!verificationPhoto) {
            getIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setType("image/*");
        // The initial intents hold the first app for GET_CONTENT and the first camera app; if
        // neither resolves, both unpinned intents are added so the chooser still offers them.
        galleryIntents = addPackageIntent(appContext, galleryIntents, getIntent);
        galleryIntents = addPackageIntent(appContext, galleryIntents, takePhotoIntent);
        if (CollectionUtils.isEmpty(galleryIntents)) {
            galleryIntents.add(getIntent);
            galleryIntents.add(takePhotoIntent);
        }
        // The chooser is built on ACTION_PICK over external images, with the other intents shown
        // as extra entries.
        Intent returnIntent = Intent.createChooser(pickIntent, appContext.getString(R.string.photo_choose));
        returnIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, galleryIntents.toArray(new Parcelable[0]));
        return returnIntent;
    }

    /**
     * Sends the paths with request id 7, which onPostExecute matches, plus the cached user id and
     * uploadType. Any throwable, including a missing activity, is reported instead of propagating.
     */
    public final void upload(String filePaths) {
        MainActivity activity = SessionManager.getInstance().activity;
        try {
            activity.appManager.requestHelper.executeUrls(this, 7, String.valueOf(AppState.instance.cache.userId), filePaths,  this.uploadType);
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        Context appContext = ActivityStack.instance.getCurrentActivity().getApplicationContext();
        // -1 is Activity.RESULT_OK; only request code 3 is handled, and any other or cancelled
        // result does nothing.
        if (resultCode == -1 && requestCode == 3) {
            String filePaths =  resolveResultPaths(appContext, imageReturnedIntent);
            if (filePaths != null) {
                upload(filePaths);
            }
        }
    }

    @Override
    public String onPreExecute(MainActivity activity, int requestId, Object... params) {
        return null;
    }

    /**
     * Only responses for request id 7 from upload are handled. Each "|"-separated id is parsed and
     * routed by the mode fields: message uploads go to the cached tags and the callback,
     * verification and group uploads only to the callback, profile uploads to the photo list with
     * photoCount updated. A throwable, such as an id that is not a number, is reported, and ids
     * already applied stay applied.
     */
    @Override
    public void onPostExecute(MainActivity activity, int requestId, ServerResult serverResult) {
        if (requestId == 7) {
            try {
                String[] fileIds = null;
                if (serverResult!=null) {
                    JSONObject response = serverResult.response;
                    // A missing or empty fileIds value leaves fileIds null and leads to the
                    // failure toast.
                    if (response!=null && response.opt("fileIds")!=null && serverResult.response.opt("fileIds").toString().length()>0) {
                        fileIds = serverResult.response.get("fileIds").toString().split("\\|");
                    }
                }
                if (fileIds!=null && fileIds.length>0) {
                    for (String id : fileIds) {
                        Long fileId = Long.parseLong(id);
                        if (this.fromMessage) {
                            AppState.instance.cache.tags = AppUtils.prependId(AppState.instance.cache.tags, fileId);
                            if (this.uploadCallback != null) {
                                this.uploadCallback.onFileId(fileId);
                            }
                        } else {
                            if (this.verificationPhoto || this.groupPhoto) {
                                if (this.uploadCallback != null) {
                                    this.uploadCallback.onFileId(fileId); //verification and group photos are not added to the profile photos store.
                                }
                            } else {
                                AppState.instance.cache.setPhotosAndOrder(AppUtils.prependId(AppState.instance.cache.photoList, fileId));
                                AppState.instance.cache.photoCount = AppState.instance.cache.photoList.length;
                            }
                        }
                    }
                    // The listener is refreshed once after all ids; outside message mode it gets
                    // photoList and the profile image is reloaded, also after verification and
                    // group uploads.
                    if (this.listener!=null) {
                        if (this.fromMessage) {
                            this.listener.refreshItems(AppState.instance.cache.tags);
                        } else {
                            this.listener.refreshItems(AppState.instance.cache.photoList);
                            SessionManager.getInstance().activity.loadProfileImage(true);
                        }
                    }
                } else {
                    // The server message is preferred; otherwise the generic failure text adds the
                    // first request parameter, when present, as the files.
                    String message = serverResult != null && !StringUtils.isEmpty(serverResult.message) ?
                            "Photo upload failed please try again:" + serverResult.message :
                            StringUtils.getString(R.string.photo_choose_failed) + (serverResult!=null && serverResult.params!=null && serverResult.params.length >0 ? ", files:" + serverResult.params[0] : "");
                    activity.showToast(message);
                }
            } catch (Throwable e) {
                CrashReporter.instance.report(e, true);
            }
        }
    }

    /**
     * Called once per uploaded file id for message, verification and group uploads, never for
     * profile photos.
     */
    public interface UploadCallback {
        void onFileId(Long fileId);
    }
}
