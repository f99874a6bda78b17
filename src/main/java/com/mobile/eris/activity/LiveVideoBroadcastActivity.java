/*
 * Runs a live video screen in one of two modes, chosen by the MEMBER_BROADCAST_TYPE extra. Type 1
 * publishes the current user's own stream through the bound broadcaster service. Type 2 plays an
 * existing broadcast, either from the cached "BROADCAST" session or after a server request whose
 * code 105 links onPreExecute to onPostExecute. Players live in a list of PlaybackController
 * entries, looked up by view id or broadcast id, and entry 0 is created in onCreate and wired by
 * setupSession. Pausing either enters picture-in-picture or reports the background state to the
 * session, and all teardown goes through releaseResources, which the finished flag limits to one
 * run per onCreate.
 */
package com.mobile.eris.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.speech.RecognizerIntent;
import android.util.Rational;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.ui.PlayerView;
import com.mobile.eris.broadcast.BroadcastRecorderService;
import com.mobile.eris.broadcast.BroadcastScreenSharingService;
import com.mobile.eris.broadcast.BroadcasterService;

import app.base.ui.BaseActivity;
import app.base.ui.LiveStreamRestoreTask;
import app.broadcast.ui.BroadcastListFragment;
import app.broadcast.ui.ActivityFinishListener;
import app.broadcast.ui.BroadcastScreen;
import app.broadcast.ui.BroadcastServiceController;
import app.broadcast.ui.BroadcastSession;
import app.broadcast.ui.BroadcastEventHandler;
import app.broadcast.ui.PlaybackController;
import app.broadcast.ui.PlayerSnapRunnable;
import app.broadcast.ui.WordGameBase;
import app.broadcast.ui.WordGameBroadcast;
import app.chat.photo.EmoticonPanel;
import app.security.StreamKeys;
import app.api.mapper.ApiMapper;
import app.api.mapper.AppState;
import app.api.mapper.WakeLockHolder;
import app.image.LayoutUtils;
import app.image.PhotoPicker;
import app.model.AppSettings;
import app.model.ServerResult;
import app.model.Session;
import app.model.User;
import app.network.RequestListener;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.DesCipher;
import app.support.DateUtils;
import app.support.SessionManager;
import app.support.StringUtils;
import app.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.midezo.yasea.SrsPublisher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RequestListener so that the notified-load request started in onCreate comes back to
 * this activity's onPreExecute and onPostExecute.
 */
public class LiveVideoBroadcastActivity  extends BaseActivity implements RequestListener {
    /**
     * Set to true when picture-in-picture is entered; releaseResources then navigates to
     * MainActivity, and onResume posts a PlayerSnapRunnable while the member list's activity has
     * it set.
     */
    public boolean returnToMain = false;
    /**
     * Each entry is bound to one player view id. Entry 0 is always added in onCreate and
     * configured by setupSession, startBroadcast appends entries for new view ids, and
     * removePlayer drops entries by broadcast id.
     */
    public List<PlaybackController> players = new ArrayList<>();
    public BroadcastScreen screen;
    public BroadcastSession session;
    /**
     * Guards releaseResources: once true, its teardown body is skipped. onCreate resets it,
     * enterPictureInPicture refuses while it is set, and onPause passes it to
     * session.onStateChanged.
     */
    public boolean finished = false;
    public PhotoPicker photoPicker = null;
    public BroadcastRecorderService recorderService = null;
    /**
     * Read from the MEMBER_BROADCAST_TYPE extra. 1 builds a session owned by the cached user and
     * starts streaming on service connect; 2 opens the cached or server-loaded session.
     */
    public int broadcastType;
    /**
     * Time of the last accepted picture-in-picture change; a change arriving within 200 ms of it
     * is ignored entirely.
     */
    public Long lastPipTime = null;
    public BroadcastScreenSharingService screenSharingService;
    /**
     * Built lazily on the first picture-in-picture entry and then reused, so the aspect ratio
     * comes from the player view's size at that first entry.
     */
    public PictureInPictureParams.Builder pipParamsBuilder = null;
    /**
     * Mirrors the system picture-in-picture state; enterPictureInPicture refuses while it is true,
     * and onStop finishes the activity while it is true.
     */
    public boolean inPipMode = false;
    public BroadcastServiceController serviceController;
    /**
     * Set by the delayed pause check when picture-in-picture was entered, so the next onResume
     * leaves the session's background state alone. The next onPause clears it again.
     */
    public boolean pipEntered = false;

    /**
     * Static, so it outlives the instance: finish stamps it after super.finish, and onCreate
     * clears it.
     */
    public static Long lastFinishTime;

    /**
     * Changed only through updateAudioOnly, and only while no player holds media.
     */
    public boolean audioOnly = false;

    /**
     * Filled from the binder in serviceConnection, and only if still null, so an existing
     * reference is kept on reconnect.
     */
    public BroadcasterService broadcasterService;

    /**
     * Set before this screen starts another activity of its own (the photo picker, speech input,
     * the screen share): the pause that follows neither enters picture-in-picture nor counts as
     * going to the background, and a stream opened from the list does not finish this screen.
     */
    public boolean keepOpen;

    /** When set, echo cancellation follows the server's headset requirement for joined streams. */
    public boolean echoCheckEnabled = true;

    /** Whether other audio was already playing when the last player was set up. */
    public boolean musicActive;

    public void setMusicActive(boolean musicActive) {
        this.musicActive = musicActive;
    }

    /**
     * Returns the video frame of the first player whose broadcastId equals the given id, scaled to
     * the screen size or to half of it. For example, on a 1080x1920 screen with half set, the
     * bitmap is 540x960. It returns null for a null id, no match, an audio-only player, a player
     * with no session or view, or any exception, which is reported.
     */
    public Bitmap captureBitmap(Long broadcastId, boolean half) {
        Bitmap bitmap = null;
        try {
            if (broadcastId != null) {
                for (PlaybackController player : players) {
                    if (!broadcastId.equals(player.broadcastId)) {
                        continue;
                    }

                    // The primary session wins; the pending one is used only while no primary
                    // exists.
                    PlaybackController.PlayerState session = player.primaryPlayer != null ? player.primaryPlayer : player.pendingPlayer;
                    if (session == null || player.audioOnly || session.playerView == null) {
                        return null;
                    }

                    TextureView surface = player.getVideoSurface(session);
                    Point screenSize = LayoutUtils.getScreenSize(player.activity);
                    // Integer division, so an odd width such as 1081 gives 540.
                    int viewWidth = half ? screenSize.x / 2 : screenSize.x;
                    int viewHeight = half ? screenSize.y / 2 : screenSize.y;
                    return surface.getBitmap(viewWidth, viewHeight);
                }
                return null;
            }
        } catch (Exception exception) {
            CrashReporter.instance.report(exception, true);
        }

        // Reached only for a null id or after a caught exception, and the variable is still null
        // at that point.
        return bitmap;
    }

    /**
     * Releases and drops every player whose broadcastId equals the given id. Players with a null
     * broadcastId never match, and a null argument matches nothing.
     */
    public void removePlayer(Long profileId) {
        try {
            if (players.size() > 0) {
                Iterator<PlaybackController> iterator = players.iterator();
                while (iterator.hasNext()) {
                    PlaybackController player = iterator.next();
                    if (player.broadcastId != null && player.broadcastId.equals(profileId)) {
                        // Both the pending and the primary session are released here.
                        player.releasePlayer(player.pendingPlayer);
                        player.releasePlayer(player.primaryPlayer);
                        // Removal goes through the iterator because removing from the list inside
                        // the loop would throw ConcurrentModificationException.
                        iterator.remove();
                    }
                }
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Asks whether to end the stream. "Yes" hands off to ActivityFinishListener for the screen,
     * and "no" only dismisses the dialog.
     */
    public final void showExitDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.RoundedDialog);
            builder.setPositiveButton(StringUtils.getString(R.string.general_yes), new ActivityFinishListener(screen)).setNegativeButton(StringUtils.getString(R.string.general_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    dialog.dismiss();
                }
            });
            builder.setMessage(StringUtils.getString(R.string.broadcast_stream_end_ask));
            // Showing a dialog on a finishing activity can fail with a bad window token, so the
            // dialog is created only while the activity is still running.
            if (!this.isFinishing()) {
                AlertDialog exitDialog = builder.create();
                exitDialog.show();
            }
        } catch (Throwable th) {
            CrashReporter.instance.report(th, true);
        }
    }

    @Override
    public void finish() {
        // Teardown runs before super.finish so players, services and the worker stop while the
        // views still exist. Because releaseResources sets finished, the later call from onDestroy
        // does nothing.
        try {
            releaseResources();
            // Always reports RESULT_OK with an empty intent to the caller, whatever ended the
            // stream.
            setResult(Activity.RESULT_OK, new Intent());
            super.finish();
            lastFinishTime = DateUtils.currentTimeMillis();

        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }

    }

    /**
     * Returns true only when the picture-in-picture request was issued. It refuses below Android
     * O, after teardown, when already in that mode, or while the mirror view parent is visible in
     * SessionManager's current activity. onPause uses the result to decide between
     * picture-in-picture and backgrounding.
     */
    public boolean enterPictureInPicture() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O  || finished || inPipMode) {
                return false;
            }

            // The view is looked up in SessionManager's activity, not in this one. A missing view
            // throws, and the catch then returns false.
            if (SessionManager.getInstance().activity.findViewById(R.id.broadcast_player_mirror_view_parent).getVisibility() == View.VISIBLE) {
                return false;
            }

            if (pipParamsBuilder == null) {
                pipParamsBuilder = new PictureInPictureParams.Builder();
                View view = findViewById(R.id.live_video_view);
                int playerWidth = view.getMeasuredWidth();
                // Portrait window: the height is one and a half times the width
                int playerHeight = (int) Math.round(view.getMeasuredWidth() * 1.5);
                Rational rational = new Rational(playerWidth, playerHeight);
                // Only the configured builder is kept; the params are built again from it on each
                // entry.
                pipParamsBuilder.setAspectRatio(rational).build();
            }

            enterPictureInPictureMode(pipParamsBuilder.build());
            return true;
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }

        return false;
    }

    /**
     * Stops everything the screen started, in a fixed order: navigation, broadcast session,
     * service, audio, players, commands, face detection, worker, mirror, media, word game, screen,
     * audio mode, screen sharing, recorder and keyboard. Each step is skipped when its object is
     * null. The finally block marks the activity finished and clears
     * BroadcastListFragment.isJoining even if a step threw, so a failed teardown is never retried.
     */
    public void releaseResources() {
        try {
            if (!finished) {
                // Closing the screen after it went to picture-in-picture brings the user back to
                // MainActivity.
                if (returnToMain) {
                    SessionManager.getInstance().navigateTo(this, MainActivity.class);
                }

                if (session != null) {
                    session.stopBroadcast();
                }

                if (serviceController != null) {
                    serviceController.stopBroadcastService(this);
                }

                if (broadcasterService != null) {
                    broadcasterService.stopAndRestoreAudio();
                }

                for (PlaybackController player : players) {
                    player.stopPlayback();
                }

                if (screen != null && screen.commandHandler != null) {
                    screen.commandHandler.stopAll();
                }

                if (screen != null && screen.faceFilterManager != null) {
                    screen.faceFilterManager.stopDetection(true);
                }

                if (screen != null) {
                    // Has its own try, so a failure while stopping the worker does not skip the
                    // rest of the screen cleanup.
                    try {
                        screen.workerRunning = false;
                        Thread workerThread = screen.workerThread;
                        if (workerThread != null) {
                            workerThread.interrupt();
                        }
                    } catch (Exception e) {
                        CrashReporter.instance.report(e, true);
                    }

                    if (screen.mirror != null) {
                        screen.mirror.restoreMirror(false);
                    }

                    if (screen.mediaView != null) {
                        screen.mediaView.stopAllEntries();
                    }

                    if (screen.progressRunning) {
                        screen.progressRunning = false;
                    }

                    if (screen.getWordGame().gameActive) {
                        screen.getWordGame().closeGame(false);
                    }

                    screen.releaseAll();

                    AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                    // Only a communication audio mode is reset to normal; any other mode is left
                    // as it is.
                    if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                    }
                }


                if (screenSharingService != null) {
                    screenSharingService.stopScreenSharing();
                    stopScreenSharingService();
                }

                // Recording depends on screen-capture APIs from Lollipop on, so the stop is
                // limited to those versions.
                if (recorderService != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    recorderService.stopRecording();
                    stopRecorderService();
                }

                hideKeyboard();
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }  finally {
            BroadcastListFragment.isJoining = false;
            finished = true;
        }
    }

    /**
     * Reuses the player bound to the view id, or appends a new one, then starts it with a stream
     * name derived from playerUrl. playerUrl must hold a numeric user id. A non-numeric value
     * throws, the outer catch reports it, and no playback starts.
     */
    public void startBroadcast(
            int playerViewId, String playerUrl, boolean isAudioOnly, Long broadcastId, String broadcastName,
            AnalyticsListener analyticsListener) {
        try {
            PlaybackController currentPlayer = null;
            for (PlaybackController player : players) {
                if (player.playerViewId == playerViewId) {
                    currentPlayer = player;
                    break;
                }
            }

            if (currentPlayer == null) {
                currentPlayer = new PlaybackController();
                players.add(currentPlayer);
            }

            String playerUrlPrefix;
            // Parsing and re-formatting normalizes the id; for example, "007" becomes "7".
            Long userId = Long.parseLong(playerUrl);
            String finalProfileIdStr = String.valueOf(userId);
            try {
                // The stream name is encrypted when the server settings ask for it
                AppSettings settings = AppState.instance.settings;
                // If encryption throws, the inner catch reports it without crashing, and the plain
                // id is used as the stream name.
                if (settings != null && settings.getChatState() != null && AppState.instance.settings.getChatState().hasAudio) {
                    playerUrlPrefix = "s";
                    finalProfileIdStr = DesCipher.stripSeparators(DesCipher.encrypt(playerUrlPrefix + finalProfileIdStr, StreamKeys.key));
                }
            } catch (Exception e) {
                CrashReporter.instance.report(e, false);
            }

            // For example, an unencrypted id 7 ends up as "7 live=1".
            playerUrl = finalProfileIdStr + " live=1";
            currentPlayer.startBroadcast(this, playerViewId, playerUrl, isAudioOnly, broadcastId, broadcastName, analyticsListener);
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * On connect, wraps the service in a new BroadcastSession, which replaces any previous one.
     * For type 1 it also attaches this activity and starts the own stream. Disconnection changes
     * nothing, so the fields keep their references.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            BroadcasterService.LocalBinder localBinder = (BroadcasterService.LocalBinder) binder;

            if (broadcasterService == null) {
                broadcasterService = localBinder.getService();
            }

            if (broadcasterService != null) {
                session = new BroadcastSession(LiveVideoBroadcastActivity.this, broadcasterService);

                if (broadcastType == 1) {
                    broadcasterService.attachActivity(LiveVideoBroadcastActivity.this, false, false);
                    // the own broadcast goes on the air: registered with the server (89), then published
                    screen.refreshStream();
                    broadcasterService.startStreaming(null, false);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    /**
     * Does nothing when no player is bound to the view id.
     */
    public void setPlayerMuted(int viewId, boolean mute) {
        try {
            PlaybackController player = null;
            for (PlaybackController currentPlayer : players) {
                if (currentPlayer.playerViewId == viewId) {
                    player = currentPlayer;
                    break;
                }
            }

            if (player == null) {
                return;
            }

            player.setMuted(mute);
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Applies the new audio-only flag only when no player holds a stream or a player instance in
     * either slot, so the mode cannot change under running playback.
     */
    public void updateAudioOnly(boolean audioOnly) {
        boolean hasMedia = false;
        try {
            if (players != null && players.size() > 0) {
                for (PlaybackController player : players) {
                    // hasMedia is reassigned for each player, and the loop stops at the first
                    // player that has media.
                    hasMedia = (player.primaryPlayer != null && (player.primaryPlayer.stream != null || player.primaryPlayer.player != null))
                            || (player.pendingPlayer != null && (player.pendingPlayer.stream != null || player.pendingPlayer.player != null));
                    if (hasMedia) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }

        if (!hasMedia) {
            this.audioOnly = audioOnly;
        }
    }

    public void setPlayersMuted(boolean mute) {
        for (PlaybackController player : players) {
            player.setMuted(mute);
        }
    }

    /**
     * Dispatches results by request code. Code 12 rebuilds the emoticon group tabs, 3 saves a
     * picked photo, 19 starts screen sharing, 20 prepares recording, and 14 puts recognized speech
     * into the message input.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == 12) {
                EmoticonPanel panel = screen.getEmoticonPanel();
                if (panel.panelState != null && panel.panelState.layout != null) {
                    panel.buildGroupTabs((LinearLayout) panel.panelState.layout.findViewById(R.id.emotion_group_layout));
                }
            } else if (requestCode == 3) {
                if (resultCode == RESULT_OK) {

                    if (screenSharingService == null) {
                        screenSharingService = new BroadcastScreenSharingService(this);
                    }

                    if (photoPicker == null) {
                        photoPicker = new PhotoPicker();
                    }

                    String path = photoPicker.resolveResultPaths(this, data);
                    // Only the part before the first '|' is saved; for example, "a/b.jpg|x" saves
                    // "a/b.jpg". A path with no '|' saves nothing.
                    if (path != null && path.indexOf("|") != -1) {
                        String resolvePath = path.substring(0, path.indexOf("|"));
                        screen.getSharedPhotos().saveSharedPhoto(resolvePath);
                    }
                }
            } else if (requestCode == 19) {
                if (resultCode == RESULT_OK) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // From API 29 on, screen capture runs in a foreground service. A running
                        // instance is stopped first so the new one starts with the fresh grant
                        // passed in the extras.
                        if (Build.VERSION.SDK_INT >= 29) {
                            if (AppUtils.isServiceRunning(this, BroadcastScreenSharingService.class)) {
                                stopScreenSharingService();
                            }

                            Intent service = new Intent(this, BroadcastScreenSharingService.class);
                            service.putExtra("resultCode", resultCode);
                            service.putExtra("data", data);

                            // startForegroundService exists only from Android O on; older versions
                            // use a plain startService.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(service);
                            } else {
                                startService(service);
                            }

                        } else {
                            // Below API 29, capture runs in an in-process object that is created
                            // once and reused.
                            if (screenSharingService == null) {
                                screenSharingService = new BroadcastScreenSharingService(this);
                            }

                            screenSharingService.startScreenSharing(resultCode, data);
                        }
                    }
                }
            } else if (requestCode == 20) {
                if (resultCode == RESULT_OK) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (Build.VERSION.SDK_INT >= 29) {
                            if (AppUtils.isServiceRunning(this, BroadcastRecorderService.class)) {
                                stopRecorderService();
                            }

                            Intent service = new Intent(this, BroadcastRecorderService.class);
                            service.putExtra("resultCode", resultCode);
                            service.putExtra("data", data);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(service);
                            } else {
                                startService(service);
                            }

                        } else {
                            if (recorderService == null) {
                                recorderService = new BroadcastRecorderService(this);
                            }

                            // The grant is stored on the recorder, and its bottom bar is shown
                            // instead of recording right away.
                            recorderService.resultCode = resultCode;
                            recorderService.resultData = data;
                            recorderService.showBottomBar();
                        }
                    }
                }
            } else if (requestCode == 14) {
                if (resultCode == RESULT_OK && data != null) {
                    ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (results != null && results.size() > 0) {
                        BroadcastScreen currentScreen = screen;
                        // The first entry is the recognizer's top candidate; any other candidates
                        // are ignored.
                        String spokenText = results.get(0);
                        TextView input = currentScreen.messageInput;
                        if (input != null) {
                            input.setText(spokenText);
                            currentScreen.inputEmpty = false;
                            currentScreen.inputChanged = true;
                            currentScreen.toggleInputPanel(true, null);
                        }
                    }
                }

                // Runs for every result, including a cancelled one, so the players are always
                // unmuted after speech input.
                setPlayersMuted(false);
            }
        } catch (Exception exception) {
            CrashReporter.instance.report(exception, true);
        }
    }

    /**
     * The screen gets the first chance to consume the press. Otherwise, an active own audio-only
     * broadcast asks for confirmation, and anything else falls to the default handling, which
     * finishes and releases the screen.
     */
    @Override
    public void onBackPressed() {
        try {
            if (screen != null && screen.handleBackPressed()) {
                return;
            }

            if (screen != null && screen.isBroadcasting() && session != null && session.broadcaster != null && session.broadcaster.audioOnly) {
                showExitDialog();
                return;
            }

            super.onBackPressed();
        } catch (Exception exception) {
            CrashReporter.instance.report(exception, true);
        }
    }

    /**
     * Requires the MEMBER_BROADCAST_TYPE extra and adds player entry 0 before branching on the
     * type. Type 1 builds the own broadcast session, its screen and its service controller, and
     * takes a wake lock. Type 2 either requests the session from the server or plays the cached
     * one at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            finished = false;
            lastFinishTime = null;

            if (getIntent() == null || getIntent().getExtras() == null || !getIntent().getExtras().containsKey("MEMBER_BROADCAST_TYPE")) {
               // Finishing here still runs releaseResources, with every screen field still null.
               showSnackBar("Live Stream Error");
               finish();
               return;
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            broadcastType = getIntent().getExtras().getInt("MEMBER_BROADCAST_TYPE");
            players.add(new PlaybackController());
            switch (broadcastType) {
                case 1: {
                    setContentView(R.layout.activity_live_video_broadcast);
                    Session broadcast = new Session();
                    broadcast.maxCount = 0;
                    broadcast.minCount = 0;
                    User user = AppState.instance.cache;
                    // The count falls back to 0 when the cached user has no stats record or
                    // rating.
                    broadcast.count = user.statsRecord != null && user.statsRecord.rating != null ? user.statsRecord.rating : 0;
                    DateUtils.now();
                    // The chained assignment sets both endTime and roomId to the current user's
                    // id.
                    broadcast.endTime = broadcast.roomId = AppState.instance.cache.userId;
                    broadcast.owner = AppState.instance.cache;
                    broadcast.live = getIntent().getExtras().getBoolean("BROADCASTING_SRT", false);
                    screen = new BroadcastScreen(broadcast, this, broadcastType);
                    serviceController = new BroadcastServiceController(this, broadcast);
                    serviceController.loadAvatar(this);

                    try {
                        WakeLockHolder wakeLockHolder = WakeLockHolder.instance;
                        PowerManager.WakeLock wakeLock = wakeLockHolder.wakeLock;
                        if (wakeLock != null) {
                            // Any previous lock in the shared holder is released before a new one
                            // is taken, so at most one lock stays held through the holder.
                            // onDestroy releases it again.
                            wakeLock.release();
                        }
                        wakeLockHolder.wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK, "eris:wakeuplocker");
                        wakeLockHolder.wakeLock.acquire();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

                case 2: {
                    final Session broadcast = (Session) SessionManager.getInstance().cache.get("BROADCAST");
                    // Comparing with the literal keeps a missing extra from throwing; it counts as
                    // not "true".
                    if ("true".equals(getIntent().getExtras().getString("TYPE_BRODCASTING"))) {
                        // The content view is not set on this path; onPostExecute sets it once the
                        // server answers.
                        MainActivity.appManager.requestHelper.executeTask(LiveVideoBroadcastActivity.this, 105, false, String.valueOf(broadcast.roomId));
                    } else {
                        Session session = (Session) SessionManager.getInstance().cache.get("BROADCAST");
                        try {
                            // A failure to start streaming is reported, and setup continues
                            // without the stream.
                            players.get(0).startStreaming(this, session);
                        } catch (Exception e){
                            CrashReporter.instance.report(e, true);
                        }

                        setContentView(R.layout.activity_live_video_broadcast);
                        // The content view is set first so the player view id used in setupSession
                        // exists.
                        setupSession(session);
                    }
                }
                break;
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Releases the shared wake lock and clears the holder, then runs the teardown, which does
     * nothing if finish already ran it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            WakeLockHolder wakeLockHolder = WakeLockHolder.instance;
            PowerManager.WakeLock wakeLock = wakeLockHolder.wakeLock;
            if (wakeLock != null) {
                try {
                    wakeLock.release();
                    wakeLockHolder.wakeLock = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }

        releaseResources();
    }

    /**
     * An open word game dialog is dismissed first. Otherwise, unless the emoticon panel is
     * visible, the member list returns, keyboard mode ends and the input panel collapses.
     */
    @Override
    public void onHideKeyboard() {
        super.onHideKeyboard();
        if (screen != null) {
            try {
                if (screen.getWordGame().isDialogShowing()) {
                    WordGameBase wordGame = screen.getWordGame();
                    if (wordGame.isDialogShowing()) {
                        wordGame.dialog.dismiss();
                    }
                } else {
                    EmoticonPanel.PanelState panelState = screen.getEmoticonPanel().panelState;
                    if (panelState == null || !panelState.visible) {
                        if (screen.keyboardShown) {
                            screen.memberList.setVisible(true);
                            screen.setKeyboardMode(false);
                        }
                        screen.toggleInputPanel(false, Boolean.FALSE);
                    }
                }
            } catch (Exception e) {
                CrashReporter.instance.report(e, true);
            }
        }
    }

    /**
     * Changes arriving within 200 ms of the last accepted one are dropped, including the super
     * call. For example, with the last change at 1000 ms, a call at 1150 ms is ignored and one at
     * 1250 ms is handled. Entering the mode marks returnToMain, and leaving it schedules a restore
     * task.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPip, Configuration newConfig) {
        try {
            if (Build.VERSION.SDK_INT >= 26  && (lastPipTime == null || (DateUtils.currentTimeMillis() - lastPipTime > 200))) {
                lastPipTime = DateUtils.currentTimeMillis();
                super.onPictureInPictureModeChanged(isInPip, newConfig);
                inPipMode = isInPip;
                if (isInPip) {
                    returnToMain = true;
                } else {
                    // Leaving the window for the full screen may leave MainActivity in front; the
                    // task brings the broadcast back unless the window was closed (it then finishes).
                    new Handler().postDelayed(new LiveStreamRestoreTask(this), 500);
                }

                RelativeLayout infoLayout = (RelativeLayout) screen.activity.findViewById(R.id.broadcast_info_layout);
                View itemsLayout = screen.activity.findViewById(R.id.broadcast_items_layout);
                View joinPlayerLayout = screen.activity.findViewById(R.id.broadcast_join_player_layout);
                // The info panel is collapsed only while it and the items layout are both visible,
                // and only if it has no tag or the screen reports it as collapsible.
                if ((infoLayout.getTag() == null || screen.isInfoCollapsible()) && infoLayout.getVisibility() == View.VISIBLE && itemsLayout.getVisibility() == View.VISIBLE) {
                    screen.setInfoHidden(true);
                }

                // The overlay panels are hidden while in picture-in-picture mode
                int visibility = isInPip ? View.GONE : View.VISIBLE;
                itemsLayout.setVisibility(visibility);
                joinPlayerLayout.setVisibility(visibility);
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Handles only request 105. A successful response whose parsed session has a start time sets
     * up the screen and caches the session as "BROADCAST". Any other outcome finishes the
     * activity, with a "stream ended" toast only when the request itself succeeded.
     */
    @Override
    public void onPostExecute(MainActivity activity, int requestCode, ServerResult result) throws JSONException {
        boolean showError = true;
        if (requestCode == 105) {
            if (result.success) {
                // The layout is set before parsing, so it is present even when the response is
                // unusable.
                setContentView(R.layout.activity_live_video_broadcast);
                final Object sessionInfo = result.response.get("data");

                // The instanceof check already rejects null.
                if (sessionInfo != null && sessionInfo instanceof JSONObject) {
                    final Session session = ApiMapper.parseStreamInfo((JSONObject) sessionInfo);

                    if (session.startTime != null) {
                        setupSession(session);
                        SessionManager.getInstance().cache.put("BROADCAST", session);
                        showError = false;
                    }
                }
            }

            if (showError) {
                if (result.success) {
                    showToast(StringUtils.getString(R.string.live_stream_ended));
                }
                finish();
            }
        }
    }

    /**
     * Unless the pause led to picture-in-picture, this clears the session's background flag. For
     * an own broadcast, it moves status 450 to 452, resumes the publisher and cancels the pending
     * finish timeout. It also dismisses a matching broadcast notification, restores the mirror
     * when a joined player has lost its player, and re-snaps the member list and word game layout.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (session != null && !pipEntered) {
            try {
                session.backgrounded = false;
                if (broadcastType == 1 && session.broadcaster != null) {
                    BroadcastEventHandler status = screen.apiClient;
                    if (status.statusCode == 450) {
                        status.setStatus(452);
                    }

                    SrsPublisher publisher = session.broadcaster.publisher;
                    if (publisher != null) {
                        // backgrounded was just set to false, so the publisher is told it is no
                        // longer paused.
                        publisher.setActivityPaused(session.backgrounded);
                    }
                    // Removing the finishTimeout callback stops a scheduled finish from running
                    // after the user has come back.
                    session.handler.removeCallbacks(session.finishTimeout);
                }
            } catch (Exception e) {
                CrashReporter.instance.report(e, true);
            }
            pipEntered = false;
        }

        if (screen != null && screen.currentUser != null) {
            Long broadcastId = screen.currentUser.roomId;

            boolean recentlyShown = false;
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // getActiveNotifications needs API 23. A notification counts as a match when its id
            // equals the room id cut down to an int.
            if (notificationManager != null && broadcastId != null && Build.VERSION.SDK_INT >= 23) {
                StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
                if (notifications != null && notifications.length > 0) {
                    for (StatusBarNotification notification : notifications) {
                        if (notification.getId() == broadcastId.intValue()) {
                            recentlyShown = true;
                            break;
                        }
                    }
                }
            }

            if (recentlyShown) {
                Intent intent = new Intent();
                intent.setAction("com.mobile.eris.service.NotificationServiceAction");
                // Setting the package keeps the cancel request inside this app.
                intent.setPackage(getPackageName());
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra("task", "cancelBroadcasting");
                intent.putExtra("profileId", String.valueOf(broadcastId));
                sendBroadcast(intent);
            }
        }

        if (broadcastType == 2) {
            PlayerView playerView = findViewById(R.id.broadcast_player_view);
            if (playerView != null && playerView.getPlayer() == null) {
                if (screen != null && screen.mirror != null) {
                    screen.mirror.restoreMirror(true);
                }
            }
        }
        if (screen != null) {
            // Posting defers the snap until the current main-thread work, including layout, is
            // done.
            if (screen.memberList != null && screen.memberList.activity.returnToMain) {
                (new Handler()).post(new PlayerSnapRunnable(screen.memberList));
            }

            if (screen.getWordGame().gameActive) {
                WordGameBroadcast wordGame = screen.getWordGame();
                Point screenSize = LayoutUtils.getScreenSize(wordGame.activity);
                double panelWidth = wordGame.rootLayout.getMeasuredWidth();
                // For example, on a 1080-pixel-wide screen, the panels are laid out again when the
                // game root is narrower than 648 pixels.
                if (panelWidth < screenSize.x * 0.6) {
                    wordGame.layoutPanels();
                }
            }
        }
    }

    /**
     * Only the first show of the keyboard records its height, hides the member list and enters
     * keyboard mode. Every show expands the input panel, and nothing happens while a word game
     * dialog is open.
     */
    @Override
    public void onShowKeyboard(int keyboardHeight) {
        super.onShowKeyboard(keyboardHeight);
        if (screen != null) {
            try {
                if (!screen.getWordGame().isDialogShowing()) {
                    if (!screen.keyboardShown) {
                        screen.keyboardHeight = keyboardHeight;
                        screen.memberList.setVisible(false);
                        screen.setKeyboardMode(true);
                    }
                    screen.keyboardShown = true;
                    screen.toggleInputPanel(true, Boolean.TRUE);
                }
            } catch (Exception e) {
                CrashReporter.instance.report(e, true);
            }
        }
    }

    /**
     * Replaces the screen and wires player entry 0 to the session's room id and the player view.
     * The primary state takes its URL from the STREAM_NAME extra, with the settings locale
     * prefixed to form the resolved URL. This needs a non-empty players list, intent extras and
     * loaded settings, or it throws.
     */
    public final void setupSession(Session session) {
        screen = new BroadcastScreen(session, this, broadcastType);
        PlaybackController player = players.get(0);
        Long broadcastId = session.roomId;
        player.broadcastId = broadcastId;
        player.activity = this;
        (player.primaryPlayer = player.new PlayerState()).url = getIntent().getExtras().getString("STREAM_NAME");
        player.primaryPlayer.resolvedUrl = AppState.instance.settings.locale + player.primaryPlayer.url;
        player.playerViewId = R.id.broadcast_player_view;
        player.setupPlayer(R.id.broadcast_player_view, player.primaryPlayer);
    }

    /** The broadcaster service: bound for an own broadcast, created when joining another one. */
    public BroadcasterService getBroadcaster() {
        return broadcasterService;
    }

    /** True while the screen runs an own live broadcast. */
    public boolean isBroadcasting() {
        return screen != null && screen.isBroadcasting();
    }

    public BroadcastScreen getScreen() {
        return screen;
    }

    /** The part of this screen that takes the unread message count: the broadcast screen. */
    public BroadcastScreen getMessagePanel() {
        return screen;
    }

    /**
     * Returns null when the list is empty instead of throwing.
     */
    public PlaybackController getFirstPlayer() {
        if (players.size() > 0) {
            return players.get(0);
        } else {
            return null;
        }
    }

    public boolean shouldReturnToMain() {
        return returnToMain;
    }

    /**
     * After a 10 ms delay, a set keepOpen flag consumes this one pause. Otherwise,
     * picture-in-picture is tried; if it is refused, the session learns the screen went to the
     * background, and if it is accepted, pipEntered is set for the next onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Cleared before the delayed check so only this pause's outcome sets it.
        pipEntered = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LiveVideoBroadcastActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (keepOpen) {
                                keepOpen = false;
                            } else if (!enterPictureInPicture()) {
                                if (session != null) {
                                    session.onStateChanged(broadcastType, finished);
                                }
                            } else {
                                pipEntered = true;
                            }
                        } catch (Exception e) {
                            CrashReporter.instance.report(e, true);
                        }
                    }
                });
            }
        }, 10);
    }

    /**
     * Request 105 builds the server URL from the notified-load string resource, the "?profileId="
     * suffix and the room id passed as the first argument. Any other code yields null.
     */
    @Override
    public String onPreExecute(MainActivity activity, int requestCode, Object... arguments) {
        if (requestCode == 105) {
            StringBuilder url = new StringBuilder();
            Util.appendFormattedAndString(R.string.server_broadcast_notifiedload, new Object[] {}, url, "?profileId=");
            url.append(arguments[0]);
            return url.toString();
        }

        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Stopping while in picture-in-picture, as when the small window is closed, finishes the
     * screen and its stream.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (inPipMode) {
            finish();
        }
    }

    /**
     * Stops the recorder service only when this activity holds a recorder object and the service
     * is actually running.
     */
    public void stopRecorderService() {
        if (recorderService != null && AppUtils.isServiceRunning(this, BroadcastRecorderService.class)) {
            Intent intent = new Intent(this, BroadcastRecorderService.class);
            stopService(intent);
        }
    }

    /**
     * Same rule as the recorder: it needs a held sharing object and a running service.
     */
    public void stopScreenSharingService() {
        if (screenSharingService != null && AppUtils.isServiceRunning(this, BroadcastScreenSharingService.class)) {
            Intent intent = new Intent(this, BroadcastScreenSharingService.class);
            stopService(intent);
        }
    }
}
