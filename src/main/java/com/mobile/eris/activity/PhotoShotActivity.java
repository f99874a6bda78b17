/*
 * Captures a verification photo with the device camera on a SurfaceView preview, shows it beside a
 * sample gesture image for the user to confirm, and uploads it. Surface callbacks open the camera
 * (the second camera when there are at least two), set its orientation and start the preview. The
 * capture callback decodes and rotates the JPEG, writes it to a temp file and switches to review
 * mode. Retry returns to capture, and OK sends upload task 7, whose result returns the first file
 * id to the caller. The camera, previewRunning and cameraId fields are shared state that
 * releaseCamera, onPause and restartCamera keep in step.
 */
package com.mobile.eris.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.erra.dating.app.R;

import app.api.mapper.AppState;
import app.base.ui.BaseActivity;
import app.base.ui.PhotoShotCaptureListener;
import app.base.ui.PhotoShotToggleListener;
import app.image.ImageCompressor;
import app.image.ImageLoader;
import app.image.LayoutUtils;
import app.image.PhotoPicker;
import app.model.ServerResult;
import app.network.RequestListener;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONException;

public class PhotoShotActivity
  extends BaseActivity
  implements SurfaceHolder.Callback, RequestListener
{
  public MainActivity mainActivity;
  /**
   * Null while released; opened in surfaceCreated and in restartCamera.
   */
  public Camera camera;
  public SurfaceView cameraView;
  /**
   * Guards stopPreview so it is called only while a preview was started.
   */
  public boolean previewRunning;
  /**
   * 1 when the device reports two or more cameras, else 0; restartCamera(true) toggles it.
   */
  public int cameraId;
  /**
   * Kept from surfaceCreated so restartCamera can attach a newly opened camera to the same
   * surface.
   */
  public SurfaceHolder surfaceHolder;
  /**
   * The last capture's temp file. It stays null until the first capture, and until then OK does
   * nothing.
   */
  public File photoFile;
  public Camera.PictureCallback pictureCallback;
  public ImageView previewImage;
  public AppCompatButton retryButton;
  public AppCompatButton okButton;
  public ImageView gestureImage;
  public ImageView switchCameraIcon;
  public ImageView takeShotIcon;
  public TextView confirmText;
  /**
   * Set when an upload is sent so repeat taps on OK do nothing; setupViews and each new capture
   * clear it.
   */
  public boolean isSubmitting = false;
  
  /**
   * In review mode the preview and gesture images are each sized to half the screen width minus
   * padding, with a 3:4 width-to-height ratio. For example, a 1080 px width and 30 px padding give
   * 540 - 30 = 510 wide and 510 * 4 / 3 = 680 high, using integer math. In capture mode the
   * gesture image is 100 dp wide with height -2, the value of LayoutParams.WRAP_CONTENT.
   */
  public static void updatePreviewLayout(final PhotoShotActivity activity, final boolean after)
  {
    try
    {
      int padding = 0;
      int layoutWidth = 0;
      int layoutHeight = 0;
      if (after)
      {
        padding = LayoutUtils.dpToPx(activity, 10);
        Point size = LayoutUtils.getScreenSize(activity);
        layoutWidth = size.x / 2 - padding;
        layoutHeight = layoutWidth * 4 / 3;
        String path = activity.photoFile.getAbsolutePath();
        // The captured file is decoded again from disk and scaled against the computed height
        // before display.
        Bitmap bitmap = ImageLoader.instance.scaleBitmap(BitmapFactory.decodeFile(path), layoutHeight, false, false);
        activity.previewImage.setImageBitmap(bitmap);
        activity.previewImage.setLayoutParams(new LinearLayout.LayoutParams(layoutWidth, layoutHeight));
      }
      else
      {
        layoutWidth = LayoutUtils.dpToPx(activity, 100);
        layoutHeight = -2;
      }
      activity.gestureImage.setLayoutParams(new LinearLayout.LayoutParams(layoutWidth, layoutHeight));
    }
    catch (Exception er)
    {
      CrashReporter.instance.report(er, true);
    }
  }
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    try
    {
      setContentView(R.layout.activity_photo_shot);
      this.mainActivity = SessionManager.getInstance().activity;
      setupViews();
    }
    catch (Throwable er)
    {
      CrashReporter.instance.report(er, true);
    }
  }
  
  public void setupViews()
  {
    try
    {
      this.isSubmitting = false;
      this.gestureImage = ((ImageView)findViewById(R.id.photo_validator_gesture));
      // The sample gesture image is picked by the cached sex of the signed-in user.
      this.mainActivity.appManager.requestHelper.gifLoader.loadImageWithStyle(AppUtils.getServerBaseUrl() + "/img/gestures/" + AppState.instance.cache.sex + ".jpg", this.gestureImage, new String[0]);
      this.cameraView = ((SurfaceView)findViewById(R.id.photo_shot_camera));
      this.cameraView.getHolder().addCallback(this);
      // 3 is the value of SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS.
      this.cameraView.getHolder().setType(3);
      this.previewImage = ((ImageView)findViewById(R.id.photo_shot_preview));
      this.retryButton = ((AppCompatButton)findViewById(R.id.take_shot_retry));
      this.confirmText = ((TextView)findViewById(R.id.verify_photo_result_confirm_ask));
      this.okButton = ((AppCompatButton)findViewById(R.id.take_shot_ok));
      this.retryButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          // 8 is View.GONE and 0 is View.VISIBLE. This restores capture mode: the camera view and
          // its buttons come back, and the review views are hidden.
          PhotoShotActivity.this.retryButton.setVisibility(8);
          PhotoShotActivity.this.okButton.setVisibility(8);
          PhotoShotActivity.this.previewImage.setVisibility(8);
          PhotoShotActivity.this.cameraView.setVisibility(0);
          ((View) PhotoShotActivity.this.takeShotIcon.getParent()).setVisibility(0);
          ((View) PhotoShotActivity.this.switchCameraIcon.getParent()).setVisibility(0);
          PhotoShotActivity.this.confirmText.setVisibility(8);
          PhotoShotActivity.updatePreviewLayout(PhotoShotActivity.this, false);
          // Capture stopped the preview, so the same camera is reopened and the preview restarted.
          PhotoShotActivity.this.restartCamera(false);
        }
      });
      this.okButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          if ((PhotoShotActivity.this.photoFile != null) && (!PhotoShotActivity.this.isSubmitting)) {
            try
            {
              PhotoShotActivity.this.isSubmitting = true;
              // The file path gets a trailing "|" separator. Task 7 receives the user id, that
              // path and the "verificationPhoto" label, and onPreExecute adds no URL for it.
              String path = PhotoShotActivity.this.photoFile.getAbsolutePath() + "|";
              PhotoShotActivity.this.mainActivity.appManager.requestHelper.executeUrls(PhotoShotActivity.this, 7, new String[] { String.valueOf(AppState.instance.cache.userId), path, "verificationPhoto" });
            }
            catch (Throwable er)
            {
              CrashReporter.instance.report(er, true);
            }
          }
        }
      });
      this.pictureCallback = new Camera.PictureCallback()
      {
        public void onPictureTaken(byte[] data, Camera camera)
        {
          // A new capture allows a fresh upload even if an earlier one was sent.
          PhotoShotActivity.this.isSubmitting = false;
          try
          {
            int i = PhotoShotActivity.this.getWindowManager().getDefaultDisplay().getWidth();
            int j = PhotoShotActivity.this.getWindowManager().getDefaultDisplay().getHeight();
            // 1 = portrait, 2 = landscape, 3 = square
            int displayMode = 2;
            if (i == j) {
              displayMode = 3;
            } else if (i < j) {
              displayMode = 1;
            }
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(PhotoShotActivity.this.cameraId, info);
            Bitmap targetBitmap = null;
            // Facing 1 is CameraInfo.CAMERA_FACING_FRONT. In portrait the front image is decoded
            // with -90 degrees and the true flag, and the back image with 90 and false. Other
            // shapes get no rotation.
            if (info.facing == 1)
            {
              if (displayMode == 1) {
                targetBitmap = ImageCompressor.instance.decodeWithOrientation(data, Integer.valueOf(-90), true);
              } else {
                targetBitmap = ImageCompressor.instance.decodeWithOrientation(data, Integer.valueOf(0), true);
              }
            }
            else if (displayMode == 1) {
              targetBitmap = ImageCompressor.instance.decodeWithOrientation(data, Integer.valueOf(90), false);
            } else {
              targetBitmap = ImageCompressor.instance.decodeWithOrientation(data, Integer.valueOf(0), false);
            }
            FileOutputStream outStream = null;
            // Each capture gets a new temp file from PhotoPicker.
            PhotoShotActivity.this.photoFile = PhotoPicker.instance.getTempImageFile();
            String filePath = PhotoShotActivity.this.photoFile.getAbsolutePath();
            try
            {
              if (targetBitmap != null)
              {
                outStream = new FileOutputStream(filePath);
                targetBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
              }
            }
            finally
            {
              // The stream is closed in finally even when compress throws.
              if (outStream != null) {
                outStream.close();
              }
            }
            // The preview is stopped and previewRunning cleared together, so later releaseCamera
            // and onPause calls do not stop it again.
            PhotoShotActivity.updatePreviewLayout(PhotoShotActivity.this, true);
            camera.stopPreview();
            PhotoShotActivity.this.previewRunning = false;
            PhotoShotActivity.this.retryButton.setVisibility(0);
            PhotoShotActivity.this.okButton.setVisibility(0);
            PhotoShotActivity.this.previewImage.setVisibility(0);
            PhotoShotActivity.this.confirmText.setVisibility(0);
            PhotoShotActivity.this.cameraView.setVisibility(8);
            ((View) PhotoShotActivity.this.takeShotIcon.getParent()).setVisibility(8);
            ((View) PhotoShotActivity.this.switchCameraIcon.getParent()).setVisibility(8);
          }
          catch (Exception e)
          {
            // Errors here are reported, the screen stays in capture mode and the preview restarts.
            CrashReporter.instance.report(e, true);
            PhotoShotActivity.this.mainActivity.showToast(StringUtils.getString(R.string.photo_choose_failed));
            PhotoShotActivity.this.restartCamera(false);
          }
        }
      };
      this.switchCameraIcon = ((ImageView)findViewById(R.id.switch_camera_icon));
      this.switchCameraIcon.setOnClickListener(new PhotoShotToggleListener(this));
      this.takeShotIcon = ((ImageView)findViewById(R.id.take_shot_icon));
      this.takeShotIcon.setOnClickListener(new PhotoShotCaptureListener(this));
    }
    catch (Throwable er)
    {
      CrashReporter.instance.report(er, true);
    }
  }
  
  /**
   * Opens the camera but leaves starting the preview to surfaceChanged. If opening or attaching
   * fails, the error is reported and the camera released.
   */
  public void surfaceCreated(SurfaceHolder holder)
  {
    try
    {
      this.surfaceHolder = holder;
      if (Camera.getNumberOfCameras() >= 2) {
        this.cameraId = 1;
      } else {
        this.cameraId = 0;
      }
      this.camera = Camera.open(this.cameraId);
      this.camera.setPreviewDisplay(holder);
    }
    catch (Throwable er)
    {
      CrashReporter.instance.report(er, true);
      releaseCamera();
    }
  }
  
  /**
   * Orientation and preview size must be set before startPreview. If the camera failed to open,
   * the null access is reported and releaseCamera does nothing.
   */
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {
    try
    {
      setCameraOrientation(this, this.cameraId, this.camera);
      this.camera.startPreview();
      this.previewRunning = true;
    }
    catch (Exception er)
    {
      CrashReporter.instance.report(er, true);
      releaseCamera();
    }
  }
  
  public void surfaceDestroyed(SurfaceHolder holder)
  {
    releaseCamera();
  }
  
  /**
   * Safe to call repeatedly: after the first call camera is null and the block is skipped.
   */
  public final void releaseCamera()
  {
    if (this.camera != null)
    {
      if (this.previewRunning) {
        this.camera.stopPreview();
      }
      this.camera.release();
      this.camera = null;
      this.previewRunning = false;
    }
  }
  
  /**
   * Rotation values 0 to 3 map to 0, 90, 180 and 270 degrees. For a front camera the sum is
   * mirrored: sensor 270 at rotation 0 gives 270, then (360 - 270) % 360 = 90. For a back camera
   * the display angle is subtracted: sensor 90 at rotation 1 gives (90 - 90 + 360) % 360 = 0.
   */
  public void setCameraOrientation(Activity activity, int cameraIndex, Camera camera)
  {
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(cameraIndex, info);
    int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
    int degrees = 0;
    switch (rotation)
    {
    case 0: 
      degrees = 0;
      
      break;
    case 1: 
      degrees = 90;
      
      break;
    case 2: 
      degrees = 180;
      
      break;
    case 3: 
      degrees = 270;
    }
    int result;
    if (info.facing == 1)
    {
      // Front camera preview is mirrored
      result = (info.orientation + degrees) % 360;
      result = (360 - result) % 360;
    }
    else
    {
      result = (info.orientation - degrees + 360) % 360;
    }
    camera.setDisplayOrientation(result);
    Camera.Parameters parameters = camera.getParameters();
    // The same angle is written as the JPEG rotation parameter.
    parameters.setRotation(result);
    // The first size the camera lists is used as-is, with no matching to the view's size.
    Camera.Size size = (Camera.Size)parameters.getSupportedPreviewSizes().get(0);
    parameters.setPreviewSize(size.width, size.height);
    camera.setParameters(parameters);
  }
  
  public void onDestroy()
  {
    super.onDestroy();
    releaseCamera();
  }
  
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    case android.R.id.home: 
      // Home closes the screen; the item is still passed on to the base class.
      finish();
    }
    return super.onOptionsItemSelected(item);
  }
  
  /**
   * Only the preview is stopped here; the camera stays open until the surface is destroyed or
   * onDestroy runs.
   */
  public void onPause()
  {
    super.onPause();
    if (this.previewRunning) {
      this.camera.stopPreview();
    }
    this.previewRunning = false;
  }
  
  /**
   * A null result is ignored. On success the "fileIds" value is split on "|" and the first entry
   * is returned with RESULT_OK (-1); for example "123|456" returns 123. The screen finishes even
   * when no id came back. On failure a toast shows the server message.
   */
  public void onPostExecute(MainActivity activity, int taskId, ServerResult result)
    throws JSONException
  {
    if (result != null) {
      if (result.success)
      {
        String[] fileIds = null;
        if ((result.response != null) && (result.response.get("fileIds") != null) && (result.response.get("fileIds").toString().length() > 0)) {
          fileIds = result.response.get("fileIds").toString().split("\\|");
        }
        if ((fileIds != null) && (fileIds.length > 0) && (!StringUtils.isEmpty(fileIds[0])))
        {
          Intent data = new Intent();
          data.putExtra("VERIFICATION_FILE_ID", Long.parseLong(fileIds[0]));
          setResult(-1, data);
        }
        finish();
      }
      else
      {
        activity.showToast(StringUtils.getString(R.string.photo_choose_failed) + ": " + result.message);
      }
    }
  }
  
  /**
   * Task 7 is started with executeUrls and its full arguments, so no URL is built here.
   */
  public String onPreExecute(MainActivity activity, int taskId, Object... params)
  {
    return null;
  }

    /**
     * Reopens the camera and, when switchCamera is set, toggles the id between 0 and 1. A failed
     * setPreviewDisplay is reported, the camera is released, and the preview does not start.
     */
    public void restartCamera(final boolean switchCamera){
        try {
            if (this.previewRunning) {
                this.camera.stopPreview();
            }
            this.releaseCamera();
            // Toggles between the two ids, so 0 becomes 1 and 1 becomes 0.
            if (switchCamera) {
                if (this.cameraId == 0) {
                    this.cameraId = 1;
                } else {
                    this.cameraId = 0;
                }
            }
            // If opening fails, the outer catch reports it and camera stays null from the earlier
            // release.
            this.camera = Camera.open(this.cameraId);
            this.setCameraOrientation(this, this.cameraId, this.camera);
            try {
                this.camera.setPreviewDisplay(this.surfaceHolder);
            } catch (Exception e) {
                CrashReporter.instance.report(e, true);
                this.releaseCamera();
                return;
            }
            this.camera.startPreview();
            this.previewRunning = true;
        }
        catch(Exception er){
            CrashReporter.instance.report(er, true);
        }
    }

}
