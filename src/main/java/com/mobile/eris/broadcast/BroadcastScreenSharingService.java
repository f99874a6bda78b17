/*
 * Shares the device screen into a live broadcast. onStartCommand posts the foreground notification
 * and calls startScreenSharing. That method starts a Looper thread, obtains the media projection
 * and mirrors the screen at half size into an ImageReader. Each frame that becomes available is
 * copied into a Bitmap and handed to the broadcaster's SrsPublisher through sendPhotoShareInfo.
 * stopScreenSharing releases the projection, display, reader and thread, and clears the
 * publisher's frame. The projection field is static, so all instances share it.
 */
package com.mobile.eris.broadcast;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.mobile.eris.activity.LiveVideoBroadcastActivity;

import app.api.mapper.ActivityStack;
import app.notification.NotificationReceiver;
import app.support.CrashReporter;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

import net.midezo.yasea.PhotoShareInfo;
import net.midezo.yasea.SrsPublisher;

public class BroadcastScreenSharingService extends Service
{
  public LiveVideoBroadcastActivity broadcastActivity;
  public MediaProjectionManager projectionManager;
  public static MediaProjection projection;
  public VirtualDisplay virtualDisplay;
  public Handler handler;
  public ImageReader imageReader;
  /**
   * True until the first frame after startScreenSharing has been sent; it is passed as
   * firstObject.
   */
  public boolean firstFrame;
  public Image latestImage;
  public Bitmap bitmap;

  public BroadcastScreenSharingService ()
  {
    super ();
  }

  public BroadcastScreenSharingService (LiveVideoBroadcastActivity broadcastActivity)
  {
    this.broadcastActivity = broadcastActivity;
  }

  @Nullable
  @Override
  public IBinder onBind (Intent intent)
  {
    return null;
  }

  @Override
  @RequiresApi (api = Build.VERSION_CODES.LOLLIPOP)
  public int onStartCommand (Intent intent, int flags, int startId)
  {
    // Start-up works as in the recording service: setup runs only on Android O and later with an
    // intent, and uses the same notification id, 2.
    if (intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      int resultCode = intent.getIntExtra ("resultCode", - 1);
      Intent resultData = intent.getParcelableExtra ("data");
      broadcastActivity = (LiveVideoBroadcastActivity) ActivityStack.instance.getCurrentActivity ();
      broadcastActivity.screenSharingService = this;
      startForeground (2, new NotificationReceiver ().createScreenCaptureNotification (broadcastActivity));
      startScreenSharing (resultCode, resultData);
    }
    return START_STICKY;
  }

  /**
   * Start capturing the screen with the granted media projection
   */
  @SuppressLint ("WrongConstant")
  public void startScreenSharing (int resultCode, Intent resultData)
  {
    try
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
        // announce the screen sharing state
        broadcastActivity.screen.getSharedPhotos ().showSharedContent ("screenSharing", null);
        //Thread to handle with handler
        final CountDownLatch handlerReady = new CountDownLatch (1);
        // The latch blocks until the new thread has created its Handler, so handler is non-null
        // when it is passed to the virtual display and the listener below.
        new Thread ()
        {
          @Override
          public void run ()
          {
            Looper.prepare ();
            handler = new Handler ();
            handlerReady.countDown ();
            Looper.loop ();
          }
        }
            .start ();
        handlerReady.await ();

        projectionManager = (MediaProjectionManager) broadcastActivity.getSystemService (Context.MEDIA_PROJECTION_SERVICE);
        projection = projectionManager.getMediaProjection (resultCode, resultData);

        WindowManager windowManager = (WindowManager) broadcastActivity.getSystemService (Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay ();
        final DisplayMetrics displayMetrics = new DisplayMetrics ();
        display.getMetrics (displayMetrics);
        Point size = new Point ();
        display.getRealSize (size);

        // Capture runs at half the real screen size; a 1080 x 2340 screen gives 540 x 1170.
        final int width = size.x / 2;
        final int height = size.y / 2;
        final int dpi = displayMetrics.densityDpi;

        // With maxImages set to 1, each image must be closed before another can be acquired; the
        // finally block below does that.
        imageReader = ImageReader.newInstance (width, height, PixelFormat.RGBA_8888, 1);
        virtualDisplay = projection.createVirtualDisplay ("screencap", width, height, dpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
            imageReader.getSurface (), null, handler);
        firstFrame = true;
        imageReader.setOnImageAvailableListener (new ImageReader.OnImageAvailableListener ()
        {
          @Override
          public void onImageAvailable (ImageReader reader)
          {
            try
            {
              latestImage = reader.acquireLatestImage ();
              if (latestImage != null)
              {
                // Frames that arrive after stopScreenSharing has cleared virtualDisplay are
                // dropped.
                if (virtualDisplay != null)
                {
                  Image.Plane[] planes = latestImage.getPlanes ();
                  ByteBuffer buffer = planes[0].getBuffer ();
                  int pixelStride = planes[0].getPixelStride ();
                  int rowStride = planes[0].getRowStride ();
                  // A buffer row can be wider than width pixels. For example, width 540,
                  // pixelStride 4 and rowStride 2176 give a rowPadding of 16, so the bitmap is
                  // made 544 wide to match the buffer exactly, as copyPixelsFromBuffer requires.
                  int rowPadding = rowStride - pixelStride * width;
                  // create bitmap
                  bitmap = Bitmap.createBitmap (width + (int) ((float) rowPadding / (float) pixelStride), height, Bitmap.Config.ARGB_8888);
                  bitmap.copyPixelsFromBuffer (buffer);

                  //send frame to server with photoshare info to live streaming
                  sendPhotoShareInfo (bitmap, true, firstFrame);
                  // Only the first frame after start is sent with firstObject set to true.
                  firstFrame = false;
                }
              }
            }
            catch (Exception e)
            {
              CrashReporter.instance.report (e, true);
            }
            finally
            {
              // Closing the image frees the single slot for the next frame.
              if (latestImage != null)
              {
                latestImage.close ();
              }
            }
          }
        }, handler);
      }
    }
    catch (Exception e)
    {
      CrashReporter.instance.report (e, true);
    }
  }

  /**
   * stop screen sharing
   */
  public void stopScreenSharing ()
  {
    try
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
        // Teardown runs in this order: the projection, then the display. The reader's listener is
        // removed before the reader is closed so no callback runs on a closed reader, and quitting
        // the Looper ends the handler thread.
        if (projection != null)
        {
          projection.stop ();
          projection = null;
        }
        if (virtualDisplay != null)
        {
          virtualDisplay.release ();
          virtualDisplay = null;
        }
        if (imageReader != null)
        {
          imageReader.setOnImageAvailableListener (null, null);
          imageReader.close ();
          imageReader = null;
        }
        if (handler != null)
        {
          handler.getLooper ().quit ();
          handler = null;
        }
        SrsPublisher publisher = broadcastActivity.session.broadcaster.publisher;
        if (publisher != null)
        {
          publisher.setPhotoShareInfo (null);
        }
      }
    }
    catch (Exception e)
    {
      CrashReporter.instance.report (e, false);
    }
  }

  /**
   * Send frame with photoShare data to live streaming
   */
  public void sendPhotoShareInfo (Bitmap bitmap, boolean screenShare, boolean firstObject)
  {
    try
    {
      PhotoShareInfo photoShareInfo = new PhotoShareInfo ();
      photoShareInfo.setBitmap (bitmap);
      photoShareInfo.setScreenShare (screenShare);
      photoShareInfo.setFirstObject (firstObject);
      SrsPublisher publisher = broadcastActivity.session.broadcaster.publisher;
      // If there is no publisher, the frame is dropped.
      if (publisher != null)
      {
        publisher.setPhotoShareInfo (photoShareInfo);
      }
    }
    catch (Exception e)
    {
      CrashReporter.instance.report (e, false);
    }
  }

}
