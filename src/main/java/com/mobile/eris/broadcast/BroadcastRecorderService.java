/*
 * Records the screen during a live broadcast into a local MP4 and offers the result for saving or
 * sharing. onStartCommand posts the foreground notification and shows a bottom bar. Pressing the
 * bar's record button starts a progress timer, and releasing it calls finishRecording; if
 * recording is set, that stops the recorder and shows a preview dialog with save, close and share
 * controls. startRecording feeds a MediaRecorder surface from a virtual display of the media
 * projection, so mediaProjection, screenSize and handler must be set first. stopRecording and the
 * projection callback tear down the recorder, display and projection.
 */
package com.mobile.eris.broadcast;

import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.social.SocialNetwork;

import app.api.mapper.ActivityStack;
import app.broadcast.ui.PreviewLayoutSizer;
import app.broadcast.ui.RecorderDismissListener;
import app.broadcast.ui.RecorderTimerTask;
import app.broadcast.ui.SaveRecordingClickListener;
import app.broadcast.ui.TagDialogDismissListener;
import app.broadcast.ui.VideoLoopPreparedListener;
import app.image.LayoutUtils;
import app.image.PhotoPicker;
import app.media.CallMediaRecorder;
import app.notification.NotificationReceiver;
import app.support.CrashReporter;
import app.support.DateUtils;

import java.io.File;
import java.util.Timer;

import net.midezo.yasea.SrsEncoder;

/**
 * Service to handle live streaming screen recording
 */
public class BroadcastRecorderService extends Service
{
  public LiveVideoBroadcastActivity broadcastActivity;
  public int resultCode;
  public Intent resultData;
  public MediaProjectionManager projectionManager;
  /**
   * Maps a display rotation index (0 to 3) to an MP4 orientation hint in degrees; for example,
   * rotation 1 gives a hint of 0 and rotation 2 gives 270.
   */
  public static final SparseIntArray orientationMap = new SparseIntArray ();
  public MediaProjection mediaProjection;
  public MediaRecorder mediaRecorder;
  public VirtualDisplay virtualDisplay;
  public Point screenSize;
  /**
   * finishRecording reads this flag to decide whether to show the result preview; both
   * stopRecording and finishRecording clear it.
   */
  public boolean recording = false;
  public View bottomBarView;
  /**
   * Runs RecorderTimerTask every 200 ms while the record button is held. finishRecording cancels
   * it and sets it to null, because a cancelled Timer cannot schedule again.
   */
  public Timer progressTimer;
  public ProgressBar progressBar;
  /**
   * A handler on a background Looper thread, which createVirtualDisplay passes in for the
   * display's callbacks.
   */
  public Handler handler;
  
  public boolean cancelled;
  public boolean finished;
  public long startTime;
  public int updateIntervalMs = 500;
  public File recordFile;
  /**
   * Vertical distance that showBottomBar computes once the bottom bar has been laid out.
   */
  public int barOffset;
  public RecorderProjectionCallback projectionCallback;

  static
  {
    orientationMap.append (0, 90);
    orientationMap.append (1, 0);
    orientationMap.append (2, 270);
    orientationMap.append (3, 180);
  }

  /**
   * The platform creates services through this no-argument constructor.
   */
  public BroadcastRecorderService ()
  {
    super ();
  }

  /**
   * Only sets broadcastActivity, which every recording and dialog method reads.
   */
  public BroadcastRecorderService (LiveVideoBroadcastActivity broadcastActivity)
  {
    this.broadcastActivity = broadcastActivity;
  }

  @Nullable
  @Override
  public IBinder onBind (Intent intent)
  {
    return null;
  }

  /**
   * Start recording the live stream
   */
  @RequiresApi (api = Build.VERSION_CODES.LOLLIPOP)
  public final void startRecording ()
  {
    try
    {
      // The MP4 is created up front so the recorder writes to a path that already exists.
      recordFile = CallMediaRecorder.getMediaFile ("eris_live_recording", ".mp4");
      if (! recordFile.exists ()) recordFile.createNewFile ();
      View videoPreview = broadcastActivity.findViewById (R.id.live_video_view);

      mediaRecorder = new MediaRecorder ();
      // MediaRecorder needs its sources set before the output format, and the format set before
      // encoders and sizes; calling these in another order throws IllegalStateException.
      mediaRecorder.setAudioSource (MediaRecorder.AudioSource.MIC);

      // SrsEncoder picks the sample rate starting from 44100 Hz, and the bitrate and channel count
      // are then chosen to match that rate.
      int supportedSampleRate = SrsEncoder.getSupportedSampleRate (44100);
      mediaRecorder.setAudioSamplingRate (supportedSampleRate);
      mediaRecorder.setAudioEncodingBitRate (SrsEncoder.getSupportedAudioBitrate (supportedSampleRate));
      mediaRecorder.setAudioChannels (SrsEncoder.getSupportedChannelCount ());

      mediaRecorder.setVideoSource (MediaRecorder.VideoSource.SURFACE);
      mediaRecorder.setOutputFormat (MediaRecorder.OutputFormat.MPEG_4);
      mediaRecorder.setOutputFile (recordFile.getAbsolutePath ());
      // 512 * 1024 * 4 gives 2,097,152 bits per second.
      mediaRecorder.setVideoEncodingBitRate (512 * 1024 * 4);
      mediaRecorder.setVideoFrameRate (30);

      // The output takes the preview's measured size, which only holds real values after the
      // preview has been laid out.
      mediaRecorder.setVideoSize (videoPreview.getMeasuredWidth (), videoPreview.getMeasuredHeight ());
      mediaRecorder.setVideoEncoder (MediaRecorder.VideoEncoder.H264);
      mediaRecorder.setAudioEncoder (MediaRecorder.AudioEncoder.AAC);
      // Recording stops by itself after 60 000 ms, which is one minute.
      mediaRecorder.setMaxDuration (60 * 1000);

      int displayRotation = broadcastActivity.getWindowManager ().getDefaultDisplay ().getRotation ();
      // For example, a display at rotation index 3 gives a hint of 180 degrees.
      int orientationHint = orientationMap.get (displayRotation);
      mediaRecorder.setOrientationHint (orientationHint);

      // The recorder's input surface only exists after prepare, so the virtual display has to be
      // created between prepare and start.
      mediaRecorder.prepare ();

      virtualDisplay = createVirtualDisplay ();
      mediaRecorder.start ();
    }
    catch (Exception e)
    {
      // Failures are reported, not rethrown, so callers get no signal that recording did not
      // start.
      CrashReporter.instance.report (e, false);
    }
  }


  /**
   * Show a bottom bar with recording button
   */
  @RequiresApi (api = Build.VERSION_CODES.LOLLIPOP)
  public void showBottomBar ()
  {
    try
    {
      // screenSize is stored here because createVirtualDisplay, the barOffset measurement and the
      // result dialog sizing all read it.
      screenSize = LayoutUtils.getScreenSize (broadcastActivity);
      bottomBarView = broadcastActivity.getViewFromLayout (R.layout.broadcast_recorder_bottombar, null);
      progressBar = bottomBarView.findViewById (R.id.broadcast_recorder_progress);
      // mutate gives this bar its own drawable state, so the red filter does not tint other
      // progress bars that share the same resource.
      Drawable progressDrawable = progressBar.getProgressDrawable ().mutate ();
      progressDrawable.setColorFilter (Color.RED, PorterDuff.Mode.SRC_IN);
      progressBar.setProgressDrawable (progressDrawable);

      // Cancel record
      ((TextView) bottomBarView.findViewById (R.id.broadcast_recorder_cancel)).setOnClickListener (new View.OnClickListener ()
      {
        @Override
        public void onClick (View view)
        {
          // Stops the recorder first, then dismisses the bar dialog that is kept in the view's
          // tag.
          stopRecording ();
          ((AlertDialog) bottomBarView.getTag ()).dismiss ();
        }
      });

      // Start
      ImageView startView = bottomBarView.findViewById (R.id.broadcast_recorder_start);
      TextView recordInfo = bottomBarView.findViewById (R.id.broadcast_recorder_recordinfo);
      startView.setOnTouchListener (new View.OnTouchListener ()
      {
        @Override
        public boolean onTouch (View view, MotionEvent event)
        {
          if (event.getAction () == MotionEvent.ACTION_DOWN)
          {
            // The Timer is created on demand, because finishRecording cancels it and clears the
            // field.
            if (progressTimer == null)
            {
              progressTimer = new Timer ();
            }
            startTime = DateUtils.currentTimeMillis ();
            progressBar.setProgress (0);
            cancelled = false;
            finished = false;
            // startTime and the reset flags are set before scheduling so that the first tick,
            // which runs at once, sees fresh state; later ticks follow every 200 ms.
            progressTimer.scheduleAtFixedRate (new RecorderTimerTask (BroadcastRecorderService.this), 0, 200);
            recordInfo.setVisibility (View.GONE);
          }
          else if (event.getAction () == MotionEvent.ACTION_UP || event.getAction () == MotionEvent.ACTION_CANCEL)
          {
            // Lifting the finger or cancelling the touch ends the recording and shows the info
            // text again.
            finishRecording ();
            recordInfo.setVisibility (View.VISIBLE);
          }
          // Returning true consumes ACTION_DOWN, which is what lets this view receive the later
          // ACTION_UP or ACTION_CANCEL.
          return true;
        }
      });

      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder (broadcastActivity, R.style.TransparentPopupDialog3);
      dialogBuilder.setView (bottomBarView);
      // No dialog is built or shown while the activity is finishing.
      if (! broadcastActivity.isFinishing ())
      {
        final Dialog dialog = dialogBuilder.create ();
        // The dialog is stored as the bar's tag so the cancel button and finishRecording can
        // dismiss it later.
        bottomBarView.setTag (dialog);

        // Removing the dim keeps the live video behind the bar fully visible.
        dialog.getWindow ().clearFlags (WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        Window window = dialog.getWindow ();
        WindowManager.LayoutParams wlp = window.getAttributes ();
        wlp.gravity = Gravity.BOTTOM;
        window.setAttributes (wlp);
        dialog.setOnDismissListener (new DialogInterface.OnDismissListener ()
        {
          @Override
          public void onDismiss (DialogInterface dialogInterface)
          {
          }
        });

        // Posting defers the measurement until the bar is attached and laid out. For example, a
        // screen height of 2000, a bar top at 1800 and a video top at 100 give a barOffset of 100.
        bottomBarView.post (new Runnable ()
        {
          @Override
          public void run ()
          {
            try
            {
              int bottomBarWithInScreen[] = new int[2];
              bottomBarView.getLocationOnScreen (bottomBarWithInScreen);
              int videoViewWithInScreen[] = new int[2];
              broadcastActivity.findViewById (R.id.live_video_view).getLocationInWindow (videoViewWithInScreen);
              barOffset = screenSize.y - bottomBarWithInScreen[1] - videoViewWithInScreen[1];
            }
            catch (Exception e)
            {
              CrashReporter.instance.report (e, false);
            }
          }
        });

        dialog.show ();

        // The handler thread is started only when no handler exists yet, and its Looper keeps
        // running so the handler stays usable for later virtual displays.
        if (handler == null) new Thread ()
        {
          @Override
          public void run ()
          {
            Looper.prepare ();
            handler = new Handler ();
            Looper.loop ();
          }
        }
            .start ();

      }
    }
    catch (Throwable e)
    {
      CrashReporter.instance.report (e, true);
    }
  }

  @RequiresApi (api = Build.VERSION_CODES.LOLLIPOP)
  public void stopRecording ()
  {
    try
    {
      // stop throws if no valid data was recorded, so the catch still releases the recorder and
      // clears the field.
      if (mediaRecorder != null)
      {
        try
        {
          mediaRecorder.stop ();
          mediaRecorder.reset ();
          mediaRecorder.release ();
          mediaRecorder = null;
        }
        catch (Exception e)
        {
          CrashReporter.instance.report (e, false);
          mediaRecorder.release ();
          mediaRecorder = null;
        }
      }
      if (virtualDisplay != null)
      {
        try
        {
          virtualDisplay.release ();
        }
        catch (Exception e)
        {
          CrashReporter.instance.report (e, false);
        }
      }
      if (mediaProjection != null)
      {
        try
        {
          // Unregistering first keeps the projection's onStop callback from calling back into
          // stopRecording.
          mediaProjection.unregisterCallback (projectionCallback);
          mediaProjection.stop ();
          mediaProjection = null;
        }
        catch (Exception e)
        {
          CrashReporter.instance.report (e, false);
        }
      }
      recording = false;
    }
    catch (Exception e)
    {
      CrashReporter.instance.report (e, false);
    }
  }

  @RequiresApi (api = Build.VERSION_CODES.LOLLIPOP)
  public void finishRecording ()
  {
    // Without a timer there was no press, so nothing is finished; the field is still cleared at
    // the end of the method.
    if (progressTimer != null)
    {
      progressTimer.cancel ();
      if (recording)
      {
        // Clearing the flag first makes any repeated call skip this whole block.
        recording = false;
        ((AlertDialog) bottomBarView.getTag ()).dismiss ();
        stopRecording ();
        if (recordFile != null && recordFile.exists ())
        {
          View recorderResultView = broadcastActivity.getViewFromLayout (R.layout.broadcast_recorder_result, null);
          final VideoView videoView = recorderResultView.findViewById (R.id.broadcast_recorder_result_videoview);

          // Adjust video view size
          videoView.getLayoutParams ().width = screenSize.x * 3 / 4;
          // Width and height are each three quarters of the screen; a 1080 x 2160 screen gives an
          // 810 x 1620 view.
          videoView.getLayoutParams ().height = screenSize.y * 3 / 4;
          videoView.setLayoutParams (videoView.getLayoutParams ());

          // Load video and prepare to show
          videoView.setVideoURI (PhotoPicker.toContentUri (recordFile));
          // The video loads from a content URI for the file, and the listener passed here runs
          // once the video has been prepared.
          videoView.setOnPreparedListener (new VideoLoopPreparedListener (BroadcastRecorderService.this, videoView));

          AlertDialog.Builder dialogBuilder = new AlertDialog.Builder (broadcastActivity, R.style.TransparentPopupDialog4);
          RelativeLayout closeLayout = recorderResultView.findViewById (R.id.broadcast_recorder_result_close_layout);
          RelativeLayout bottomBar = recorderResultView.findViewById (R.id.broadcast_recorder_result_bottom);
          RelativeLayout socialContainer = recorderResultView.findViewById (R.id.broadcast_recorder_social_media);
          RelativeLayout.LayoutParams bottomBarParams = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams ();

          TextView recorderSave = recorderResultView.findViewById (R.id.broadcast_recorder_save);
          ImageView recorderClose = recorderResultView.findViewById (R.id.broadcast_recorder_close);

          // Make bottom bar relative to video view size
          bottomBarParams.width = videoView.getLayoutParams ().width;
          // The result bar starts at the video's width so that both line up.
          bottomBar.setLayoutParams (bottomBarParams);

          // Adjust bottom bar as per video size
          bottomBar.post (new PreviewLayoutSizer (this, bottomBar, bottomBarParams));

          // The close row is 10 dp wider than the video, for example 810 px plus 10 dp.
          int closeLayoutContainerWidth = videoView.getLayoutParams ().width + LayoutUtils.dpToPx (broadcastActivity, 10);
          RelativeLayout.LayoutParams closeLayoutParam = new RelativeLayout.LayoutParams (closeLayoutContainerWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
          closeLayout.setLayoutParams (closeLayoutParam);

          View socialViewList;
          // Offers share targets for the file as a video stream; if none is returned, nothing is
          // added to the container.
          socialViewList = SocialNetwork.getInstance ().getSharableList (broadcastActivity, Intent.EXTRA_STREAM, recordFile.getAbsolutePath (), "video/*");
          if (socialViewList != null)
          {
            socialContainer.addView (socialViewList);
          }

          recorderSave.setOnClickListener (new SaveRecordingClickListener (BroadcastRecorderService.this, recorderResultView));

          recorderClose.setOnClickListener (new TagDialogDismissListener (BroadcastRecorderService.this, recorderResultView));

          dialogBuilder.setView (recorderResultView);
          final Dialog recorderResultDialog = dialogBuilder.create ();
          // As with the bottom bar, the dialog is stored in the view's tag so the listeners that
          // receive this view can reach it.
          recorderResultView.setTag (recorderResultDialog);

          Window window = recorderResultDialog.getWindow ();
          WindowManager.LayoutParams wlp = window.getAttributes ();
          wlp.gravity = Gravity.CENTER;
          // The window width matches the video width so the dialog wraps the video.
          wlp.width = videoView.getLayoutParams ().width;
          window.setAttributes (wlp);

          recorderResultDialog.setOnDismissListener (new RecorderDismissListener (this));

          recorderResultDialog.show ();
        }
      }
    }
    // The field is cleared on every call so the next press creates a fresh Timer.
    progressTimer = null;
  }

  @Override
  @RequiresApi (api = Build.VERSION_CODES.LOLLIPOP)
  public int onStartCommand (Intent intent, int flags, int startId)
  {
    // Setup runs only on Android O and later with an intent; otherwise the service starts and does
    // nothing here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && intent != null)
    {
      // A missing resultCode defaults to -1.
      this.resultCode = intent.getIntExtra ("resultCode", - 1);
      this.resultData = intent.getParcelableExtra ("data");
      // The current activity must be a LiveVideoBroadcastActivity, or this cast throws.
      broadcastActivity = (LiveVideoBroadcastActivity) ActivityStack.instance.getCurrentActivity ();
      broadcastActivity.recorderService = this;
      // The foreground notification is posted before any capture work, because screen capture
      // needs a foreground service on newer Android versions.
      startForeground (2, new NotificationReceiver ().createScreenCaptureNotification (broadcastActivity));

      showBottomBar ();
    }

    // START_STICKY lets the system restart the service with a null intent, which the check above
    // skips.
    return START_STICKY;
  }

  @RequiresApi (Build.VERSION_CODES.LOLLIPOP)
  public final VirtualDisplay createVirtualDisplay ()
  {
    // The virtual display uses the real screen density together with screenSize from
    // showBottomBar, and it draws into the recorder's input surface.
    DisplayMetrics displayMetrics = new DisplayMetrics ();
    broadcastActivity.getWindowManager ().getDefaultDisplay ().getMetrics (displayMetrics);
    int screenDensity = displayMetrics.densityDpi;
    return mediaProjection.createVirtualDisplay ("LiveStream", screenSize.x, screenSize.y, screenDensity,
        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface (), null, handler);
  }

  /**
   * Unregisters the callback and stops the projection held from an earlier capture, if any.
   */
  @RequiresApi (Build.VERSION_CODES.LOLLIPOP)
  public void releaseProjection ()
  {
    // Unlike stopRecording, this clears the field even when stop throws.
    if (mediaProjection != null)
    {
      try
      {
        mediaProjection.unregisterCallback (projectionCallback);
        mediaProjection.stop ();
      }
      catch (Exception e)
      {
        CrashReporter.instance.report (e, false);
      }
      mediaProjection = null;
    }
  }

  /**
   * Callback registered with media projection
   */
  @RequiresApi (api = Build.VERSION_CODES.LOLLIPOP)
  public class RecorderProjectionCallback extends MediaProjection.Callback
  {
    // Runs when the projection ends, so the recorder and the display are torn down with it.
    @Override
    public void onStop ()
    {
      stopRecording ();
    }
  }

}
