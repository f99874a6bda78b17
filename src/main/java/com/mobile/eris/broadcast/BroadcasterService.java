/*
 * Runs a live broadcast inside an Android service so it can continue while its screen is hidden.
 * attachActivity must come first: it sets the activity, the camera view and a new SrsPublisher,
 * which startStreaming, switchCamera and setAudioOnlyMode then use. startStreaming publishes to
 * either an RTMP URL or an SRT backup URL, and the publisher's callbacks keep rtmpConnected and
 * connecting current. Server registration is request 89 and removal is request 90, and
 * onPreExecute builds both. A successful 89 sets broadcastStarted, which stopStreaming requires
 * before it sends 90. A shared lock keeps the building of a publisher apart from the stopping of
 * the old one, and a foreground notification is kept up.
 */
package com.mobile.eris.broadcast;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.erra.dating.app.R;
import com.github.faucamp.simplertmp.RtmpHandler;
import com.google.android.gms.common.util.CollectionUtils;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.custom.ImageViewObserver;
import com.seu.magicfilter.utils.MagicFilterType;

import app.api.mapper.ActivityStack;
import app.api.mapper.ApiMapper;
import app.api.mapper.AppState;
import app.api.mapper.ResultCallback;
import app.base.ui.BaseActivity;
import app.broadcast.ui.BroadcastScreen;
import app.broadcast.ui.BroadcastServiceController;
import app.broadcast.ui.BroadcastWatchdog;
import app.broadcast.ui.CameraResolutionDialog;
import app.broadcast.ui.IntPair;
import app.broadcast.ui.SpeakerRouteTask;
import app.image.LayoutUtils;
import app.model.ServerResult;
import app.model.Session;
import app.model.StreamConfig;
import app.model.User;
import app.network.RequestListener;
import app.notification.AppPromptDialogs;
import app.notification.NotificationReceiver;
import app.support.AppUtils;
import app.support.CrashHandler;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.DesCipher;
import app.support.SessionManager;
import app.support.StringUtils;
import app.util.Util;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;

import net.midezo.yasea.IStreamOperation;
import net.midezo.yasea.SrsCameraView;
import net.midezo.yasea.SrsEncodeHandler;
import net.midezo.yasea.SrsPublisher;
import net.midezo.yasea.SrsRecordHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class BroadcasterService extends Service implements RequestListener, RtmpHandler.RtmpListener, SrsRecordHandler.SrsRecordListener, SrsEncodeHandler.SrsEncodeListener {
    /**
     * -2 means no mode has been saved, so restoreAudio leaves the audio mode as it is and only
     * resets the speakerphone.
     */
    public int audioMode = -2;
    public final IBinder binder = new LocalBinder();
    public Timer broadcastTimer;
    public LiveVideoBroadcastActivity activity;
    public boolean broadcastStarted;
    public Session broadcastInfo;
    public boolean connecting;
    public int connectTimeout = 15000;
    public boolean audioOnly;
    public boolean rtmpConnected = false;
    /**
     * Set to the current time when streaming starts; startTime is reset to 0 at the same moment.
     */
    public Long sessionStart = null;
    public long startTime;
    public boolean startedForeground;
    public SrsCameraView cameraView;
    public SrsPublisher publisher = null;
    /**
     * Static, so switchCamera builds the list of usable camera ids once and every instance in the
     * process shares it.
     */
    public static List<Integer> cameraIds = new ArrayList<>();
    public StartListener startListener = null;
    /**
     * Held while initPublisher builds a publisher and while stopStreaming's worker thread stops
     * the previous one, so the two never run at the same time.
     */
    public Object lock = new Object();
    /**
     * Camera id passed to the publisher; it is -1 when no camera is stored in preferences.
     */
    public int cameraIndex = -1;

    /**
     * Puts audio routing back after a broadcast: it reapplies the saved audio mode if one was set,
     * then turns the speakerphone on unless a wired headset is plugged in. It does nothing while
     * no activity is attached, because the AudioManager comes from the activity.
     */
    @SuppressLint("WrongConstant")
    public final void restoreAudio() {
        if (activity != null) {
            final AudioManager audiomanager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (audioMode != -2)
                audiomanager.setMode(audioMode);
            audiomanager.setSpeakerphoneOn(!audiomanager.isWiredHeadsetOn());
        }
    }

    /**
     * Asks the server to register a new broadcast as request 89; onPreExecute builds the URL and
     * onPostExecute handles the reply. Every argument is turned into a string, so a null group id
     * or amount arrives as the text null. A failure to queue the request is only reported.
     */
    public void requestBroadcastAdd(final boolean isOpenBroadcast, final Integer groupSId, final String broadcastTitle, final String broadcastMembers, final String broadcastCountry
            , final boolean onlyFavoritedMembers, final boolean isVideoCall, final Long amount, final String passcode, final boolean enableStreamConversion) {
        try {
            SessionManager.getInstance().activity.appManager.requestHelper.executeTask(this,
                    89, false, "broadcaster", String.valueOf(isOpenBroadcast)
                    , broadcastTitle, broadcastMembers, broadcastCountry, String.valueOf(groupSId),
                    String.valueOf(onlyFavoritedMembers), String.valueOf(amount), passcode, String.valueOf(isVideoCall), String.valueOf(enableStreamConversion));
        } catch (Exception error) {
            CrashReporter.instance.report(error, true);
        }
    }

    /**
     * Moves to the next camera and stores the choice under BROADCAST_SELECTED_CAMERA, which
     * initPublisher reads back the next time it builds a publisher. It needs a publisher, so
     * attachActivity must have run.
     */
    public void switchCamera() {
        try {
            int nextCameraId;
            int selection = publisher.getCameraId();
            // Fills the shared list once, with every back- or front-facing camera, in id order.
            if (CollectionUtils.isEmpty(cameraIds)) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                int count = Camera.getNumberOfCameras();
                for (int i = 0; i < count; i++) {
                    Camera.getCameraInfo(i, cameraInfo);
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK || cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        cameraIds.add(i);
                    }
                }
            }
            // Finds where the publisher's current camera sits in the list; if it isn't listed,
            // nothing changes.
            int index = -1;
            for (int i = 0; i < cameraIds.size(); i++) {
                if (cameraIds.get(i) == selection) {
                    index = i;
                    break;
                }
            }
            if (index == -1) {
                return;
            }
            // The next value is the position after the current one, wrapping to 0 at the end. With
            // ids [0, 1], camera 0 gives 1 and camera 1 gives 0.
            if (index == cameraIds.size() - 1) {
                nextCameraId = 0;
            } else {
                nextCameraId = index + 1;
            }
            // With only one listed camera the result equals the current id, so nothing is switched
            // or saved.
            if (nextCameraId == publisher.getCameraId())
                return;
            publisher.switchCameraFace(nextCameraId);
            String selectedCamera = String.valueOf(nextCameraId);
            SharedPreferences sharedPreferences = SessionManager.getInstance().activity.appManager.preferences.prefs;
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("BROADCAST_SELECTED_CAMERA", selectedCamera);
                // apply writes the preference in the background without blocking the caller.
                editor.apply();
            }
        } catch (Exception error) {
            CrashReporter.instance.report(error, true);
        }
    }

    public CameraResolutionDialog resolutionDialog;
    /**
     * Every supported preview size whose sides are both multiples of 16. Each chooseResolution
     * call rebuilds it, and showResolutionDialog offers it.
     */
    public ArrayList<IntPair> previewSizes;
    /**
     * When built from camera sizes, an IntPair holds the width in first and the height in second.
     */
    public IntPair previewSize;
    public IntPair outputSize;

    /**
     * Picks the camera size whose height is nearest the requested one. Among sizes of that height,
     * it then picks the one whose height-to-width ratio is nearest the screen's width-to-height
     * ratio. It returns null when the camera isn't open, when no size has both sides divisible by
     * 16, or on any error, which is reported.
     */
    public final IntPair chooseResolution(int height) {
        try {
            if (cameraView.getCamera() != null) {
                List<Camera.Size> sizes = cameraView.getCamera().getParameters().getSupportedPreviewSizes();
                // Sorts ascending by height, then by width, so when two heights are equally near
                // the first pass keeps the lower height and the narrowest size of it.
                Collections.sort(sizes, new Comparator<Camera.Size>() {
                    @Override
                    public int compare(Camera.Size size1, Camera.Size size2) {
                        if (size1.height == size2.height) {
                            if (size1.width == size2.width) {
                                return 0;
                            } else if (size1.width > size2.width) {
                                return 1;
                            } else {
                                return -1;
                            }
                        } else if (size1.height > size2.height) {
                            return 1;
                        } else {
                            return -1;
                        }
                    }
                });
                this.previewSizes = new ArrayList<>();
                int minDiff = Integer.MAX_VALUE;
                IntPair diffResolution = null;
                for (int i = 0; i < sizes.size(); i++) {
                    Camera.Size size = sizes.get(i);
                    // Example for a request of 700 with 640x480, 1280x720 and 1920x1080: the
                    // distances are 220, 20 and 380, so 1280x720 wins.
                    if (!((size.width % 16) != 0 || (size.height % 16) != 0)) {//filtering images here, resolutions that are a multiple of 16.
                        IntPair newSize = new IntPair(size.width, size.height);
                        this.previewSizes.add(newSize);
                        int diff = Math.abs(size.height - height);

                        if (diff < minDiff) {
                            minDiff = diff;
                            diffResolution = newSize;
                        }
                    }
                }
                if (diffResolution != null) {
                    // among sizes of the chosen height, pick the one closest to the screen's aspect ratio
                    Point dims = LayoutUtils.getScreenSize(activity);
                    // Example on a 1080x1920 portrait screen: the target is 0.5625. 1280x720 gives
                    // 720/1280 = 0.5625, off by 0, while 960x720 gives 0.75, off by 0.1875, so
                    // 1280x720 is kept.
                    float targetRatio = ((float) dims.x) / dims.y;
                    float diff = Float.MAX_VALUE;
                    for (int i = 0; i < sizes.size(); i++) {
                        Camera.Size size = sizes.get(i);
                        if (!((size.width % 16) != 0 || (size.height % 16) != 0)) {
                            // diffResolution is replaced inside this loop, but the height it is
                            // compared against stays the same, because every replacement has that
                            // height.
                            if (diffResolution.second == size.height) {
                                float ratio = ((float) size.height) / size.width - targetRatio;
                                if (Math.abs(ratio) < diff) {
                                    diff = Math.abs(ratio);
                                    diffResolution = new IntPair(size.width, size.height);
                                }
                            }
                        }
                    }
                }
                return diffResolution;
            }
        } catch (Exception error) {
            CrashReporter.instance.report(error, false);
        }
        return null;
    }

    /**
     * Builds the streaming notification from the session owner's token, the session's endTime and
     * the given avatar. On any error it reports and returns an empty Notification, so
     * startForeground still receives one.
     */
    public Notification buildNotification(final BaseActivity activity, Session session, Bitmap preview) {
        try {
            return new NotificationReceiver().buildNotification(activity.getApplicationContext(), "TYPE_BRODCASTING"
                    , session.owner.token, session.endTime,
                    StringUtils.getString(R.string.broadcast_notification_app_streaming, StringUtils.getString(R.string.app_name)),
                    preview, true);
        } catch (Exception error) {
            CrashReporter.instance.report(error, true);
            return new Notification();
        }
    }

    /**
     * Reports an error without letting a failure inside the reporter reach the RTMP or encoder
     * callback that called it.
     */
    public final void logError(Exception error) {
        try {
            CrashReporter.instance.report(error, false);
        } catch (Exception e) {
        }
    }

    /**
     * Binds the service to a live broadcast screen and builds a fresh publisher on its surface
     * view; it must run before any streaming call. With pauseLocal set and a live connection, it
     * first stops the current stream without telling the server and restores audio routing. The
     * surface is made visible only for video, and the screen is kept awake either way.
     */
    public void attachActivity(LiveVideoBroadcastActivity activity, boolean pauseLocal, boolean isAudioOnly) {
        try {
            this.audioOnly = isAudioOnly;
            this.activity = activity;
            this.broadcastInfo = activity.screen.currentUser;
            cameraView = activity.findViewById(R.id.broadcast_surface_view);
            if (!isAudioOnly)
                cameraView.setVisibility(View.VISIBLE);
            cameraView.setKeepScreenOn(true);
            if (pauseLocal) {
                if (rtmpConnected)
                    stopAndRestoreAudio();
            }
            // Replaces the publisher field with a new one on this activity's camera view.
            initPublisher(null);
            if (Thread.currentThread() != null) {
                // setDefaultUncaughtExceptionHandler is static, so the handler applies to every
                // thread in the process, not just this one.
                Thread.currentThread().setDefaultUncaughtExceptionHandler(new CrashHandler(activity.getApplicationContext()));
            }
        } catch (Exception error) {
            CrashReporter.instance.report(error, true);
        }
    }

    /**
     * Shows the resolution picker with the sizes from the last chooseResolution call. Any earlier
     * fragment tagged dialog is removed in the same transaction, so only one picker is open.
     * Without sizes or an open camera, a snackbar is shown instead.
     */
    public void showResolutionDialog() {
        try {
            FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
            Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                fragmentTransaction.remove(prev);
            }
            if (previewSizes != null && previewSizes.size() > 0 && cameraView != null && cameraView.getCamera() != null) {
                resolutionDialog = new CameraResolutionDialog();
                Camera.Size size = cameraView.getCamera().getParameters().getPictureSize();
                // Preselects the chosen preview size, and falls back to the camera's current
                // picture size when none was chosen.
                if (previewSize != null) {
                    resolutionDialog.resolutions = previewSizes;
                    resolutionDialog.selectedWidth = previewSize.first;
                    resolutionDialog.selectedHeight = previewSize.second;
                } else {
                    resolutionDialog.resolutions = previewSizes;
                    resolutionDialog.selectedWidth = size.width;
                    resolutionDialog.selectedHeight = size.height;
                }
                resolutionDialog.adapter.items = previewSizes;
                resolutionDialog.show(fragmentTransaction, "dialog");
            } else {
                activity.showSnackBar("No resolution available");
            }

        } catch (Exception error) {
            CrashReporter.instance.report(error, true);
        }
    }

    /**
     * Builds a new publisher from a StreamConfig. That is the resolution dialog's shared choice,
     * or the settings' chat state when there is no choice or its primaryUrl is low. It restores
     * the stored camera and sets frame rate, encoder handler and bitrates. For video it opens the
     * camera and picks preview and output sizes. It then applies any stored mic gain. A
     * non-numeric stored camera throws before the publisher is built, and the catch only reports
     * it.
     */
    public void initPublisher(IntPair resolution) {
        try {
            synchronized (lock) {
                StreamConfig streamConfig = CameraResolutionDialog.sharedResolution;
                if (streamConfig == null || "low".equals(streamConfig.primaryUrl)) {
                    streamConfig = AppState.instance.settings.getChatState();
                }
                // Reset on each build so a camera stored earlier doesn't linger once the
                // preference is gone.
                cameraIndex = -1;
                SharedPreferences cameraPreferences = SessionManager.getInstance().activity.appManager.preferences.prefs;
                String camIndex = null;
                String storedGain = null;
                if (cameraPreferences != null) {
                    camIndex = cameraPreferences.getString("BROADCAST_SELECTED_CAMERA", null);
                }
                if (StringUtils.hasText(camIndex)) {
                    cameraIndex = Integer.parseInt(camIndex);
                }
                publisher = new SrsPublisher(new SrsPublisher.ILogListener() {
                    @Override
                    public void log(final String msg, final int level) {
                        // Log calls are moved to the UI thread because they open dialogs, toasts
                        // and snackbars. Level 0 shows a dialog, 1 a toast and 2 a snackbar; any
                        // other level is dropped.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (level == 0) {
                                    AppPromptDialogs.instance.showInfoDialog(msg);
                                } else if (level == 1) {
                                    activity.showToast(msg);
                                } else if (level == 2) {
                                    activity.showSnackBar(msg);
                                }
                            }
                        });
                    }
                }, cameraView, cameraIndex);
                publisher.setFrameRate(streamConfig.latency);
                publisher.setEncodeHandler(new SrsEncodeHandler(this));
                publisher.setCustomBitrate(streamConfig.videoWidth, streamConfig.minBitrate, streamConfig.maxBitrate);
                if (!audioOnly) {
                    publisher.startCamera(null);
                    int width = streamConfig.videoHeight;
                    int height = streamConfig.frameRate;
                    int bitrate = streamConfig.bitrate;

                    // The preview size uses streamConfig.videoHeight as its target height.
                    previewSize = chooseResolution(width);
                    // A frameRate of -1 lets chooseResolution pick the output size, with bitrate
                    // as the target height. Otherwise the output pair is built directly as
                    // (frameRate, bitrate), and startStreaming later passes second, then first.
                    if (height == -1) {
                        this.outputSize = chooseResolution(bitrate);
                    } else {
                        this.outputSize = new IntPair(height, bitrate);
                    }
                    if (previewSize != null) {
                        try {
                            publisher.setPreviewResolution(previewSize.first, previewSize.second);

                        } catch (Exception error) {
                            error.printStackTrace();
                        }
                    }

                }

                SharedPreferences gainPreferences = SessionManager.getInstance().activity.appManager.preferences.prefs;
                if (gainPreferences != null) {
                    storedGain = gainPreferences.getString("BROADCAST_MIC_GAIN", null);
                }
                // startStreaming sets the gain again from the chat state's keyFrame whenever that
                // state exists, so this stored value can be replaced there.
                if (StringUtils.hasText(storedGain)) {
                    int gain = Integer.parseInt(storedGain);
                    if (publisher != null) {
                        publisher.setGain(gain);
                    }
                }
            }
        } catch (Exception error) {
            CrashReporter.instance.report(error, true);
        }
    }

    /**
     * Promotes the service to the foreground once; startedForeground blocks repeat calls until
     * addNotification or removeNotification clears it. On the live screen it posts at once with
     * the controller's session and avatar. Elsewhere it builds a session from the cached user,
     * with endTime set to the user id, and loads the avatar into a detached ImageViewObserver. In
     * that case the notification is posted only when ImageChangeListener sees the image arrive.
     * ForegroundRunnable uses the same id 101, so later posts replace this one.
     */
    public final synchronized void startForegroundNotification() {
        try {
            if (!startedForeground) {
                // Set before posting, so a failure below still leaves the flag set, and further
                // calls do nothing until it is cleared.
                startedForeground = true;
                Session broadcastSession;
                BaseActivity baseActivity = ActivityStack.instance.getCurrentActivity();
                if (baseActivity instanceof LiveVideoBroadcastActivity) {
                    BroadcastServiceController serviceController = ((LiveVideoBroadcastActivity) baseActivity).serviceController;
                    broadcastSession = serviceController.broadcast;
                    startForeground(101, buildNotification(baseActivity, broadcastSession, serviceController.avatar));
                } else {
                    broadcastSession = new Session();
                    broadcastSession.endTime = AppState.instance.cache.userId;

                    User owner = new User();
                    owner.token = AppState.instance.cache.token;
                    broadcastSession.owner = owner;

                    ImageViewObserver content = new ImageViewObserver(baseActivity.getApplicationContext());
                    int dimen = LayoutUtils.dpToPx(baseActivity, 60);
                    content.setLayoutParams(new RelativeLayout.LayoutParams(dimen, dimen));
                    content.setImageChangeListener(new ImageChangeListener(this, baseActivity, broadcastSession));

                    SessionManager.getInstance().activity.appManager
                            .requestHelper
                            .gifLoader.loadPersonImage(owner, "smallImage=true", content, "circle");
                }
            }
        } catch (Exception error) {
            CrashReporter.instance.report(error, true);
        }
    }

    /**
     * Shows the broadcast's notification again while another screen covers the live one.
     */
    public void addNotification() {
        // Clearing the flag first is what lets startForegroundNotification post again.
        startedForeground = false;
        startForegroundNotification();
    }

    /**
     * Takes the broadcast's notification away while the app is on screen; the service keeps
     * running.
     */
    public void removeNotification() {
        try {
            stopForeground(true);
            // Cleared so a later addNotification or onStartCommand can post the notification
            // again.
            startedForeground = false;
        } catch (Exception error) {
            CrashReporter.instance.report(error, true);
        }
    }

    /**
     * Starts publishing: it chooses the SRT backup URL or the normal URL from the chat state and
     * starts the one-second watchdog. It applies the output size, gains, audio-only mode,
     * microphone and speaker routing and the user's mute state, then calls startPublish. It needs
     * attachActivity first, for publisher and activity. startListener is kept for onRtmpConnected,
     * and all errors are reported rather than thrown.
     */
    public void startStreaming(StartListener startListener, boolean reconnect) {
        try {
            this.startListener = startListener;
            StreamConfig chatState = AppState.instance.settings.getChatState();
            boolean backup = AppState.instance.settings.getChatState().isSrtBackup(broadcastInfo);
            publisher.setUseSrt(backup);
            publisher.setRtmpHandler(new RtmpHandler(this), reconnect);

            // The timer is created lazily because stopStreaming cancels and discards it, and a
            // cancelled Timer can't schedule again.
            if (broadcastTimer == null)
                broadcastTimer = new Timer();
            startTime = 0;
            sessionStart = DateUtils.currentTimeMillis();
            // BroadcastWatchdog runs right away and then every 1000 ms on the timer's thread.
            this.broadcastTimer.scheduleAtFixedRate(new BroadcastWatchdog(this), 0, 1000);
            if (outputSize != null) {
                // Width and height are passed as outputSize's second value, then its first.
                this.publisher.setOutputResolution(outputSize.second, outputSize.first);
            }
            if (chatState != null) {
                // The chat state's keyFrame and bufferSize set the gain and echo gain, replacing
                // any gain initPublisher read from preferences.
                publisher.setGain(chatState.keyFrame);
                publisher.setEchoGain(chatState.bufferSize);
            }

            setAudioOnlyMode(audioOnly, null);
            try {
                if (activity != null) {
                    AudioManager audiomanager = (AudioManager) (activity).getSystemService(Context.AUDIO_SERVICE);
                    audiomanager.setMicrophoneMute(false);
                    // new Handler() uses the calling thread's Looper, so this must run on a thread
                    // that has one; the speaker route is applied 10 ms later.
                    new Handler().postDelayed(new SpeakerRouteTask(this, audiomanager), 10);
                }
            } catch (Exception error) {
                CrashReporter.instance.report(error, true);
            }

            String broadcastUrl = null;
            if (backup) {
                StreamConfig config = AppState.instance.settings.getChatState();
                // The stream name is the cached user id. When the chat state has hasAudio, it
                // becomes s plus the id (42 gives s42), is encrypted by DesCipher with
                // AppSettings.tag and has its separators stripped. If encryption fails, the error
                // is reported and the name as it stands at that point is used.
                String streamName = String.valueOf(AppState.instance.cache.userId);
                try {
                    if (AppState.instance.settings != null && AppState.instance.settings.getChatState() != null && AppState.instance.settings.getChatState().hasAudio) {
                        streamName = "s" + streamName;
                        streamName = DesCipher.encrypt(streamName, app.config.AppSettings.tag);
                        streamName = DesCipher.stripSeparators(streamName);
                    }
                } catch (Exception e) {
                    CrashReporter.instance.report(e, false);
                }
                if (config.backupUrl != null) {
                    // Every #streamname placeholder in the backup URL is replaced and the host is
                    // then resolved; with no backupUrl, null goes to resolveHost.
                    broadcastUrl = config.backupUrl.replaceAll("#streamname", streamName);
                }
                broadcastUrl = AppUtils.resolveHost(broadcastUrl);
            } else {
                // Builds the same stream name as the backup branch.
                String streamName = String.valueOf(AppState.instance.cache.userId);
                try {
                    if (AppState.instance.settings != null && AppState.instance.settings.getChatState() != null && AppState.instance.settings.getChatState().hasAudio) {
                        streamName = "s" + streamName;
                        streamName = DesCipher.encrypt(streamName, app.config.AppSettings.tag);
                        streamName = DesCipher.stripSeparators(streamName);
                    }
                } catch (Exception e) {
                    CrashReporter.instance.report(e, false);
                }
                // The normal URL is settings.userAgent with the stream name appended.
                broadcastUrl = AppState.instance.settings.userAgent + streamName;
            }
            // The mute state is applied before startPublish, so the stream starts with it.
            setConferenceMuted(this.activity.screen.currentUser.muted);
            publisher.startPublish(broadcastUrl);
        } catch (Exception error) {
            CrashReporter.instance.report(error, true);
        }
    }

    @Override
    public void onEncodeIllegalArgumentException(IllegalArgumentException illegalargumentexception) {
        // Encoder argument errors are only reported.
        logError(illegalargumentexception);
    }

    @Override
    public void onNetworkResume() {
    }

    @Override
    public void onNetworkWeak() {
    }

    /**
     * Handles only a successful request 89. It parses the data object into a Session and requests
     * the member list now, then again after 5 seconds unless a request is pending. It replaces the
     * screen's current user with the parsed session, owned by the cached user. broadcastStarted is
     * set even when data held no object, which lets stopStreaming send the removal request.
     */
    @Override
    public void onPostExecute(MainActivity appBaseActivity, int requestId, ServerResult response) throws JSONException {
        if (response.success) {
            Session broadcastInfo = null;
            if (requestId == 89) {
                Object jso = response.response.get("data");
                if (jso instanceof JSONObject) {
                    JSONObject jo = (JSONObject) jso;
                    broadcastInfo = ApiMapper.parseStreamInfo(jo);
                }

                BroadcastScreen broadcastScreen = activity.screen;
                if (broadcastScreen != null) {
                    broadcastScreen.apiClient.requestMemberList();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Reads activity.screen again when the delayed task runs, instead of
                            // reusing broadcastScreen.
                            BroadcastScreen screen = activity.screen;
                            if (!screen.requestPending) {
                                screen.apiClient.requestMemberList();
                            }
                        }
                    }, 5000);
                    if (broadcastInfo != null) {
                        broadcastInfo.owner = AppState.instance.cache;
                        activity.screen.currentUser = broadcastInfo;
                        activity.screen.refreshDisplay(true);
                    }
                }
                broadcastStarted = true;
            }
        }
    }

    /**
     * Turns the value into text, with null giving null, and replaces every & with ^ so it can't
     * start a new query parameter: a&b becomes a^b.
     */
    private static String encodeParam(Object value) {
        return String.valueOf(value).replaceAll("\\&", "\\^");
    }

    /**
     * Builds the request path with its query string. For 89, params are read by position into the
     * add URL, most of them through encodeParam. The srt value comes from the chat state, and node
     * is added only when dashUrl has text. For 90, the first param is appended to the remove URL
     * as it is. Any other id returns null.
     */
    @Override
    public String onPreExecute(MainActivity appBaseActivity, int requestId, Object... params) {

        if (requestId == 89) {
            String gender = AppState.instance.cache.bio;
            StringBuilder userInfo = new StringBuilder();
            // Appends the add endpoint text followed by ?gender=, so the first value appended
            // after it is the cached sex.
            Util.appendFormattedAndString(R.string.server_broadcast_add, new Object[0], userInfo, "?gender=");
            userInfo.append(AppState.instance.cache.sex).append("&type=").append(encodeParam(params[0]))
                    .append("&privateStream=").append(encodeParam(params[1])).append("&groupCode=grpg&allowedGender=")
                    .append(encodeParam(params[2])).append("&allowedCountry=").append(encodeParam(params[3])).append("&blockedCountry=")
                    .append(encodeParam(params[4])).append("&diamondCount=").append(encodeParam(params[5])).append("&onlyFavoritedMembers=")
                    .append(encodeParam(params[6])).append("&selectedGroupId=").append(encodeParam(params[7])).append("&langInfo=")
                    .append(gender).append("&password=").append(encodeParam(params[8])).append("&blockMedia=").append(encodeParam(params[9]))
                    .append("&streamConversion=").append(encodeParam(params[10])).append("&srt=")
                    .append(AppState.instance.settings.getChatState().isSrtBackup(this.broadcastInfo));
            if (AppState.instance.settings.getChatState() != null && !StringUtils.isEmpty(AppState.instance.settings.getChatState().dashUrl)) {
                userInfo.append("&node=");
                userInfo.append(AppState.instance.settings.getChatState().dashUrl);
            }
            return userInfo.toString();
        } else if (requestId == 90) {
            StringBuilder userInfo = new StringBuilder();
            Util.appendFormattedAndString(R.string.server_broadcast_remove, new Object[0], userInfo, "?type=");
            return userInfo.append(params[0]).toString();
        }
        return null;
    }

    /**
     * Marks the connection live and notifies the listener given to startStreaming. It sets the
     * current user's live flag to whether the SRT backup is in use and hides the snackbar, such as
     * the one onRtmpDisconnected shows.
     */
    @Override
    public void onRtmpConnected(String url) {
        try {
            this.rtmpConnected = true;
            StartListener listener = this.startListener;
            if (listener != null) {
                listener.onConnected();
            }
            boolean srt = AppState.instance.settings.getChatState().isSrtBackup(broadcastInfo);
            activity.screen.currentUser.live = srt;
            activity.hideSnackBar();
        } catch (Exception error) {
            CrashReporter.instance.report(error, true);
        }
    }

    @Override
    public void onRecordFinished(String paramString) {
    }

    @Override
    public void onRecordIOException(IOException paramIOException) {
        logError(paramIOException);
    }

    @Override
    public void onRecordIllegalArgumentException(IllegalArgumentException paramIllegalArgumentException) {
        logError(paramIllegalArgumentException);
    }

    @Override
    public void onRecordPause() {
    }

    @Override
    public void onRecordResume() {
    }

    @Override
    public void onRecordStarted(String paramString) {
    }

    @Override
    public void onRtmpAudioBitrateChanged(double paramDouble) {
    }

    @Override
    public void onRtmpAudioStreaming() {
    }

    /**
     * Set only here; stopStreaming clears it.
     */
    @Override
    public void onRtmpConnecting(String paramString) {
        this.connecting = true;
    }

    /**
     * For an SRT URL the disconnect is shown to the user and rtmpConnected stays as it was; for
     * other URLs only the flag is cleared.
     */
    @Override
    public void onRtmpDisconnected(String url) {
        if (url != null && url.contains("srt")) {
            activity.showSnackBar(StringUtils.getString(R.string.live_error_broadcast_disconnected), 600000);
        } else {
            this.rtmpConnected = false;
        }
    }

    @Override
    public void onRtmpIOException(IOException paramIOException) {
        logError(paramIOException);
    }

    @Override
    public void onRtmpIllegalArgumentException(IllegalArgumentException paramIllegalArgumentException) {
        logError(paramIllegalArgumentException);
    }

    @Override
    public void onRtmpIllegalStateException(IllegalStateException paramIllegalStateException) {
        logError(paramIllegalStateException);
    }

    @Override
    public void onRtmpSocketException(SocketException paramSocketException) {
        logError(paramSocketException);
    }

    @Override
    public void onRtmpStopped() {
        this.rtmpConnected = false;
    }

    /**
     * Bitrate changes reported by the RTMP side are fed back to the publisher.
     */
    @Override
    public void onRtmpVideoBitrateChanged(double paramDouble) {
        publisher.handleBitrateChanged(paramDouble);
    }

    @Override
    public void onRtmpVideoFpsChanged(double paramDouble) {
    }

    @Override
    public void onRtmpVideoStreaming() {
    }

    /**
     * Returns the LocalBinder so clients in the same process get this instance.
     */
    @Override
    @Nullable
    public IBinder onBind(Intent p1) {
        return this.binder;
    }

    /**
     * Goes foreground as soon as the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Repeats the foreground call, which does nothing once startedForeground is set. START_STICKY
     * asks the system to restart the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent p1, int p2, int p3) {
        startForegroundNotification();
        return START_STICKY;
    }

    /**
     * Stops the stream. With stopBroadcast it also sends removal request 90, but only after a
     * successful registration. It cancels and drops the watchdog timer and stops the publisher on
     * a new thread under lock. rtmpConnected and connecting are cleared at once, before the stop
     * finishes.
     */
    public void stopStreaming(boolean stopBroadcast) {
        try {
            if (stopBroadcast && broadcastStarted) {
                SessionManager.getInstance().activity.appManager.requestHelper.executeTask(this,
                        90, false, "broadcaster");
            }
            try {
                if (broadcastTimer != null) {
                    this.broadcastTimer.cancel();
                }
                broadcastTimer = null;
                startTime = 0;
            } catch (Exception error) {
                CrashReporter.instance.reportError(error);
            }
            if (this.publisher != null) {
                // A local copy fixes which publisher gets stopped, so a publisher built afterwards
                // by initPublisher is left alone. The lock keeps this stop and a new build from
                // running at once.
                final SrsPublisher stoppingPublisher = this.publisher;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            stoppingPublisher.stopPublish();
                        }
                    }
                }).start();
                this.rtmpConnected = false;
                this.connecting = false;
            }
        } catch (Exception error) {
            CrashReporter.instance.reportError(error);
        }
    }

    /**
     * Hides the camera surface for audio only. Switching to video without a callback shows the
     * surface at once. With a callback it stays hidden until the publisher reports success, then
     * the callback runs and the surface is shown. Failures are ignored.
     */
    public void setAudioOnlyMode(final boolean audio, final ResultCallback callback) {
        this.audioOnly = audio;
        final View view = activity.findViewById(R.id.broadcast_surface_view);
        if (audio) {
            view.setVisibility(View.GONE);
        } else if (callback == null) {
            view.setVisibility(View.VISIBLE);
        }
        publisher.modifyAudioOnlyMode
                (audioOnly, new IStreamOperation() {

                    @Override
                    public void onFailed(Object... args) {
                    }

                    @Override
                    public void onSuccesfull(Object... args) {
                        if (callback != null) {
                            callback.onSuccesfull();
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }


    /**
     * Stops locally, without the server removal request, and restores audio; it does nothing
     * without an attached activity.
     */
    public void stopAndRestoreAudio() {
        if (activity != null) {
            stopStreaming(false);
            restoreAudio();
        }
    }


    /**
     * Passes the mute state to the publisher; it is ignored until a publisher exists.
     */
    public void setConferenceMuted(boolean paramBoolean) {
        if (publisher != null)
            publisher.setConferenceJoinerMuted(paramBoolean);
    }


    public void switchFilter(String filterMode) {
        // valueOf throws IllegalArgumentException for a name that isn't a MagicFilterType
        // constant, and nothing here catches it.
        MagicFilterType filterType = MagicFilterType.valueOf(filterMode);
        if (filterType != null) {
            publisher.switchCameraFilter(filterType);
        }
    }

    /**
     * Called from onRtmpConnected once the publisher connects.
     */
    public interface StartListener {
        void onConnected();
    }

    /**
     * Binder handed out by onBind; getService gives local clients this service.
     */
    public class LocalBinder extends Binder {

        public BroadcasterService getService() {
            return BroadcasterService.this;
        }
    }
}
