/*
 * Runs playback of a live broadcast through one of two engines. ExoPlayer is used, or a
 * LiveStreamController when the chat state marks the user's session as SRT-primary. Each playback
 * lives in a PlayerState held in a primary or pending slot. startBroadcast records activity, flags
 * and listener first, then setupPlayer prepares the view and audio and createPlayer builds the
 * engine, and releasePlayer tears either kind down. Server calls go through the request helper
 * with request ids 89 and 90: onPreExecute builds their query strings and onPostExecute handles
 * the 89 reply, caching gift groups and refreshing the gift panel. Volume fields use -1 to mean
 * not yet recorded.
 */
package app.broadcast.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.view.TextureView;
import android.view.View;

import com.erra.dating.app.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLivePlaybackSpeedControl;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.activity.MainActivity;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.mapper.ApiMapper;
import app.api.mapper.AppState;
import app.chat.photo.StickerStore.Callback;
import app.chat.photo.StickerStore;
import app.model.GiftItem;
import app.model.ServerResult;
import app.model.Session;
import app.network.RequestListener;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.PreferenceStore;
import app.support.SessionManager;
import app.support.StringUtils;
import app.util.Util;

public class PlaybackController implements RequestListener {

    /**
     * Holds either the music stream index captured in setupPlayer or the ExoPlayer volume saved by
     * setMuted. restoreAudioState writes it back only when it is not -1.
     */
    public float originalVolume = -1f;
    /**
     * Music volume as a fraction of its maximum, rounded to one decimal by updateVolumeLevel and
     * applied to stream controllers.
     */
    public float currentVolume = -1f;
    public PlayerState primaryPlayer = null;
    public PlayerState pendingPlayer = null;
    public LiveVideoBroadcastActivity activity;
    public Long startedAt = DateUtils.currentTimeMillis();
    public Long updatedAt = DateUtils.currentTimeMillis();
    public boolean active;
    public final Long timeoutMs = Long.valueOf(2000);
    public boolean audioOnly = false;
    /**
     * Stopped by stopWorker, which also empties frameStack before interrupting it.
     */
    public Thread worker = null;

    public Stack<Bitmap> frameStack = new Stack<>();
    /**
     * restoreAudioState resets the audio mode only when this differs from -2.
     */
    public int audioMode = -2;
    public boolean needsResume = false;
    public int playerState = -1;
    public boolean progressHidden = false;
    public Long broadcastId;
    public String streamName;
    public int playerViewId = -1;
    public AnalyticsListener analyticsListener = null;
    /**
     * A single manager shared by every controller. setupPlayer installs it as the JVM-wide default
     * so HTTP connections that consult the default handler keep cookies. The policy accepts
     * cookies only from the server actually contacted.
     */
    public static final CookieManager cookieManager = new CookieManager();

    static {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    public LiveStreamController sessionTask = null;

    /**
     * One playback attempt. Either player/trackSelector (ExoPlayer path) or stream (controller
     * path) is set, never both through createPlayer.
     */
    public class PlayerState {

        public String url;
        public String resolvedUrl;
        public SimpleExoPlayer player;
        public DefaultTrackSelector trackSelector;
        public PlayerView playerView;
        public LiveStreamController stream;
        public boolean released;
        public boolean ready;
        public boolean started;
        // Set when playback fell behind the live edge, so the next ready state seeks back to it.
        public boolean needsSeek;
    }

    /**
     * Sends request 89 at most once per state: it is skipped while active is set, when this state
     * already started, or when there is no primary state. started is set before sending so repeat
     * calls do nothing.
     */
    public final void requestGiftList(PlayerState parent) {
        try {
            if (active || parent.started || primaryPlayer == null) {
                return;
            }

            parent.started = true;

            Objects.requireNonNull(SessionManager.getInstance().activity);
            MainActivity.appManager.requestHelper.executeTask(
                this,
                89,
                false,
                "player"
            );
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * The server is told of the stop only when the primary state had started. The
     * restore-and-release block has its own catch, so a failed notification still lets audio be
     * restored and both slots be released.
     */
    public void stopPlayback() {
        try {
            needsResume = false;
            if (primaryPlayer != null && primaryPlayer.started) {
                BroadcastEventHandler apiClient = activity.screen.apiClient;
                apiClient.dispatchEvent(
                    apiClient.screen.currentUser.roomId,
                    "",
                    402
                );
                Objects.requireNonNull(SessionManager.getInstance().activity);
                MainActivity.appManager.requestHelper.executeTask(this, 90, false, "player");
            }

            try {
                restoreAudioState();
                releasePlayer(primaryPlayer);
                releasePlayer(pendingPlayer);
            } catch (Exception e) {
                CrashReporter.instance.report(e, true);
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Decides per session whether a controller-based stream starts right away. The controller gets
     * no PlayerState here, and its URL comes from the STREAM_NAME intent extra.
     */
    public void startStreaming(LiveVideoBroadcastActivity activity, Session session) {
        if (AppState.instance.settings.getChatState().isSrtPrimary(session)) {
            sessionTask = new LiveStreamController(activity, this, null, null, true);
            sessionTask.startStream(
                this.resolveStreamUrl(activity.getIntent().getExtras().getString("STREAM_NAME"))
            );
        } else {
            sessionTask = null;
        }
    }

    public final String resolveStreamUrl(String streamName) {
        String streamUrlTemplate;
        if (streamName.contains(" ")) {
            streamName = streamName.substring(0, streamName.indexOf(" "));
        }

        // While active with a stream name, the shared hlsUrl setting is overwritten with that
        // name. The change persists and is used as the template by later calls too.
        if (active && !StringUtils.isEmpty(this.streamName)) {
            AppState.instance.settings.getChatState().hlsUrl = this.streamName;
        }

        streamUrlTemplate = AppState.instance.settings.getChatState().hlsUrl;
        if (streamUrlTemplate != null) {
            streamUrlTemplate = streamUrlTemplate.replaceAll("#streamname", streamName);
        }

        return AppUtils.resolveHost(streamUrlTemplate);
    }

    public void restoreAudioState() {
        try {
            PlayerState primary = primaryPlayer;
            // The ExoPlayer volume is restored only if it is currently 0 (muted). Otherwise a
            // stream controller gets the last computed fraction, if one was recorded.
            if (originalVolume != -1f && primary != null) {
                if (primary.player != null && primary.player.getVolume() == 0) {
                    primaryPlayer.player.setVolume(originalVolume);
                } else if (primaryPlayer.stream != null && currentVolume != -1f) {
                    primaryPlayer.stream.setVolume(currentVolume);
                }
            }
            if (audioMode != -2) {
                final AudioManager audioMgr = (AudioManager) activity.getSystemService(
                    Activity.AUDIO_SERVICE
                );
                audioMgr.setSpeakerphoneOn(!audioMgr.isWiredHeadsetOn());
                audioMgr.setMode(audioMode);
            }
        } catch (Exception e) {
            CrashReporter.instance.reportError(e);
        }
    }

    /**
     * Fields are assigned before setupPlayer because it reads activity, audioOnly and
     * analyticsListener.
     */
    public void startBroadcast(
        LiveVideoBroadcastActivity playbackActivity,
        int playerViewId,
        String streamUrl,
        boolean audioOnly,
        Long broadcastId,
        String streamName,
        AnalyticsListener analyticsListener
    ) {
        sessionTask = null;
        this.streamName = streamName;
        this.playerViewId = playerViewId;
        this.broadcastId = broadcastId;
        active = true;
        this.audioOnly = audioOnly;
        this.activity = playbackActivity;
        // The old pending state is released before the new listener is stored, since releasePlayer
        // clears analyticsListener and would otherwise drop the new one.
        releasePlayer(pendingPlayer);

        this.analyticsListener = analyticsListener;

        pendingPlayer = new PlayerState();
        pendingPlayer.url = streamUrl;
        // Base URL plus stream path for the ExoPlayer path; startStreamTask replaces this with the
        // template-based URL on the controller path.
        pendingPlayer.resolvedUrl = AppState.instance.settings.baseUrl + pendingPlayer.url;
        // Marked started up front, and active is already true, so the requestGiftList call inside
        // setupPlayer returns without sending request 89 for this state.
        pendingPlayer.started = true;
        setupPlayer(playerViewId, pendingPlayer);
    }

    public void setupPlayer(int playerViewId, PlayerState parent) {
        try {
            // Releasing first lets a PlayerState be set up again without leaking its previous
            // player or stream.
            releasePlayer(parent);

            if (CookieHandler.getDefault() != cookieManager) {
                CookieHandler.setDefault(cookieManager);
            }

            // Audio-only playback never looks up a view, so playerView stays null for it.
            if (!audioOnly) {
                parent.playerView =
                (PlayerView) activity.findViewById(playerViewId);
                parent.playerView.setVisibility(View.VISIBLE);
                parent.playerView.setKeepScreenOn(true);
            }
            requestGiftList(parent);
            // Audio setup has its own catch so a failure there still lets createPlayer run.
            try {
                final AudioManager audioMgr = (AudioManager) activity.getSystemService(
                    Activity.AUDIO_SERVICE
                );
                audioMgr.setSpeakerphoneOn(!audioMgr.isWiredHeadsetOn());
                activity.setMusicActive(audioMgr.isMusicActive());
                // Captures the music stream index (not a 0–1 fraction) before any muting.
                originalVolume = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
                updateVolumeLevel();
            } catch (Exception e) {
                CrashReporter.instance.report(e, true);
            }
            createPlayer(parent);
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * An existing controller is reused by pointing it at the new state. A new one is told whether
     * this state is the primary slot, and both kinds of state then point at the same controller.
     */
    public final void startStreamTask(PlayerState stream) {
        try {
            stream.resolvedUrl = resolveStreamUrl(stream.url);
            if (sessionTask == null) {
                sessionTask =
                    new LiveStreamController(
                        activity,
                        this,
                        stream,
                        analyticsListener,
                        stream.equals(primaryPlayer)
                    );
            } else {
                sessionTask.streamInfo = stream;
            }
            stream.stream = sessionTask;
            stream.stream.attachTextureView();
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    public final void createPlayer(PlayerState parent) {
        try {
            playerState = -1;
            if (
                AppState
                    .instance.settings.getChatState()
                    .isSrtPrimary(activity.screen.currentUser)
            ) {
                startStreamTask(parent);
            } else {
                // Buffers between 1 and 3 seconds of media and starts, or resumes after a stall,
                // with 1 second buffered. A target of -1 lets the size be derived from the
                // selected tracks, and time thresholds win over the byte limit.
                DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setAllocator(new DefaultAllocator(true, 16))
                    .setBufferDurationsMs(1000, 3000, 1000, 1000)
                    .setTargetBufferBytes(-1)
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .createDefaultLoadControl();

                parent.trackSelector = new DefaultTrackSelector(activity);
                // Disables every video renderer through the track selector. The loop only runs
                // when the state still holds a player at this point, because the renderer list is
                // read from it.
                if (audioOnly) {
                    try {
                        if (parent.player != null) {
                            for (int i = 0; i < parent.player.getRendererCount(); i++) {
                                if (parent.player.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                                    DefaultTrackSelector.ParametersBuilder parametersBuilder =
                                    parent.trackSelector.buildUponParameters();
                                    parametersBuilder.setRendererDisabled(i, true);
                                    parent.trackSelector.setParameters(parametersBuilder);
                                }
                            }
                        }
                    } catch (Exception e) {
                        CrashReporter.instance.report(e, true);
                    }
                }
                parent
                    .player =
                    new SimpleExoPlayer.Builder(activity)
                        .setTrackSelector(parent.trackSelector)
                        .setLivePlaybackSpeedControl(
                            new DefaultLivePlaybackSpeedControl.Builder().build()
                        )
                        .setLoadControl(loadControl)
                        .build();
                // Playback begins on its own as soon as prepare has loaded enough media.
                parent.player.setPlayWhenReady(true);
                if (parent.playerView != null) {
                    parent.playerView.setPlayer(parent.player);
                }
                // The listener gets both controller and state so events can be tied to the right
                // slot.
                parent.player.addListener(new PlayerEventListener(this, parent));
                if (analyticsListener != null) {
                    parent.player.addAnalyticsListener(analyticsListener);
                }

                MediaItem mediaItem = new MediaItem.Builder()
                    .setUri(Uri.parse(parent.resolvedUrl))
                    .build();
                parent.player.setMediaItem(mediaItem);
                parent.player.prepare();
            }
            // If the controller is not active when the engine is built, needsResume records that
            // playback should be resumed later.
            if (!active) {
                needsResume = true;
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Controller streams are stopped on a separate thread so this call does not block. ExoPlayer
     * is stopped, then released, even if stop fails, and then detached from its view.
     */
    public final void releasePlayer(PlayerState parent) {
        if (parent != null) {
            try {
                if (parent.stream != null) {
                    // The controller's isActive flag is set to true before its stop task is
                    // started.
                    parent.stream.isActive = true;
                    Thread streamStopThread = new Thread(new StreamStopTask(parent.stream));
                    streamStopThread.start();
                    parent.stream = null;
                    parent.playerView = null;
                } else if (parent.player != null) {
                    try {
                        parent.player.stop();
                    } catch (Exception e) {
                        CrashReporter.instance.report(e, false);
                    }
                    parent.player.release();
                    parent.player = null;
                    parent.trackSelector = null;
                    if (parent.playerView != null) {
                        parent.playerView.setPlayer(null);
                    }
                    parent.playerView = null;
                    // Clears the listener shared by the whole controller, so later players only
                    // get one if startBroadcast supplies it again.
                    analyticsListener = null;
                }
            } catch (Exception e) {
                CrashReporter.instance.report(e, true);
            }
        }
    }

    /**
     * Runs only when either slot uses a stream controller, since only those take the fractional
     * volume. Example: index 7 of 15 gives 7/15×10 = 4.67, rounded to 5, so 0.5.
     */
    public final void updateVolumeLevel() {
        try {
            boolean hasAudio = false;
            if (primaryPlayer != null && primaryPlayer.stream != null) {
                hasAudio = true;
            } else if (
                pendingPlayer != null && pendingPlayer.stream != null
            ) { hasAudio = true; }
            if (hasAudio) {
                final AudioManager audioMgr = (AudioManager) activity.getSystemService(
                    Activity.AUDIO_SERVICE
                );
                float currentVolume = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
                float maxVolume = audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Volume as a fraction of the maximum, rounded to one decimal place
                float volume = (float) Math.round(currentVolume / maxVolume * 10f) / 10f;
                this.currentVolume = volume;
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * One-shot: progressHidden stops later calls from touching the layout again.
     */
    public void hideInProgressLayout() {
        if (activity.screen != null && !progressHidden) {
            progressHidden = true;
            activity.screen.progressRunning = false;
            final View inProgressLayout =
            activity.screen.activity.findViewById(R.id.broadcast_inprogress_layout);
            inProgressLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPostExecute(
        final MainActivity activity,
        final int requestId,
        final ServerResult response
    ) throws JSONException {
        // Only a successful gift-list reply (request 89) is handled, and only while the screen
        // still exists.
        if (response.success && requestId == 89) {
            if (this.activity.screen == null) {
                return;
            }
            JSONObject result = response.response;
            HashMap groupArrays = null;
            GiftItem[] standardGifts = null;
            GiftItem[] gifts = null;
            if (!result.isNull("data")) {
                Object data = result.get("data");
                // Each key of the data object maps to its parsed group items. Only the "grpg" and
                // "grpj" entries are used below, cast to GiftItem arrays.
                if (data instanceof JSONObject) {
                    groupArrays = new HashMap<>();
                    JSONObject dataObject = (JSONObject) data;
                    Iterator<String> iterator = dataObject.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        groupArrays.put(key, ApiMapper.parseProductGroupItems(dataObject.get(key), null));
                    }
                }
            }
            if (groupArrays != null) {
                standardGifts = (GiftItem[]) groupArrays.get("grpg");
                gifts = (GiftItem[]) groupArrays.get("grpj");
            }

            if (standardGifts != null) {
                Objects.requireNonNull(activity);
                final PreferenceStore appPreferences =
                MainActivity.appManager.preferences;
                // Sums only numeric prices. Example: "10", "abc" and "25" give 35. If parsing
                // throws midway, the partial total is still stored.
                int total = 0;
                try {
                    for (GiftItem gift : standardGifts) {
                        if (gift.price != null && StringUtils.isNumeric(gift.price)) {
                            int itemPrice = Integer.parseInt(gift.price);
                            total += itemPrice;
                        }
                    }
                } catch (Exception e) {
                    CrashReporter.instance.report(e, true);
                }

                String value = String.valueOf(total);
                SharedPreferences preferences = appPreferences.prefs;
                if (preferences != null) {
                    // Stored so onPreExecute can send it back as totalPrice on the next request
                    // 89.
                    Util.putStringAndApply(preferences, "STANDARD_GIFT_TOTAL_PRICE", value);
                }

                StickerStore.instance.saveStandardGifts(standardGifts);
            } else {
                // With no fresh standard gifts, the cached ones are used. Only when the cache is
                // empty too are the groups fetched, and the panel is refreshed when they arrive.
                standardGifts = StickerStore.instance.getStandardGifts();
            }

            if (standardGifts == null) {
                StickerStore.instance.requestGiftGroups(new Callback() {
                    @Override
                    public void onLoaded(GiftItem[] gifts) {
                        PlaybackController.this.activity.screen.refreshGiftPanel();
                    }
                });
            } else {
                PlaybackController.this.activity.screen.refreshGiftPanel();
            }

            if (gifts != null) {
                StickerStore.instance.saveGifts(gifts);
            } else {
                // The other group follows the same pattern: save when present, otherwise fall back
                // to the cache, otherwise fetch and refresh on load.
                gifts = StickerStore.instance.getGifts();
            }

            if (gifts == null) {
                StickerStore.instance.requestJoinedGroups(new Callback() {
                    @Override
                    public void onLoaded(GiftItem[] gifts) {
                        PlaybackController.this.activity.screen.refreshGiftPanel();
                    }
                });
            } else {
                PlaybackController.this.activity.screen.refreshGiftPanel();
            }

            PlaybackController.this.activity.screen.refreshGiftState();

            // Unless I am invisible, the member list is requested now (my join) and again after 5
            // seconds unless a request is still pending then. The Handler binds to the calling
            // thread's looper.
            if (!AppState.instance.cache.isInvisible()) {
                PlaybackController.this.activity.screen.apiClient.requestMemberList();

                Handler handler = new Handler();
                handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            BroadcastScreen broadcastScreenFragment =
                            PlaybackController.this.activity.screen;
                            if (!broadcastScreenFragment.requestPending) {
                                broadcastScreenFragment.apiClient.requestMemberList();
                            }
                        }
                    },
                    5000
                );
            }
        }
    }

    /**
     * Builds the query for request 89 from the add resource, then gender, type (params[0]), both
     * group codes and the stored standard gift total. Request 90 uses the remove resource with
     * only a type. Other ids yield null.
     */
    @Override
    public String onPreExecute(final MainActivity activity, final int requestId, Object... params) {
        if (requestId == 89) {
            String groups = "&groupCodes=grpg_grpj";
            String totalPrice = "&totalPrice=";

            Objects.requireNonNull(activity);
            SharedPreferences preferences = MainActivity.appManager.preferences.prefs;
            String standardGiftTotalPrice = null;
            if (preferences != null) {
                standardGiftTotalPrice = preferences.getString("STANDARD_GIFT_TOTAL_PRICE", null);
            }

            // Adds the total stored by onPostExecute, so the server gets the sum from the previous
            // reply.
            totalPrice += standardGiftTotalPrice;

            StringBuilder paramsBuilder = new StringBuilder();
            Util.appendFormattedAndString(R.string.server_broadcast_add, new Object[0], paramsBuilder, "?gender=");

            paramsBuilder.append(AppState.instance.cache.gender);
            paramsBuilder.append("&type=");
            paramsBuilder.append(params[0]);
            paramsBuilder.append(groups);
            paramsBuilder.append(totalPrice);
            return paramsBuilder.toString();
        }

        if (requestId == 90) {
            StringBuilder paramsBuilder = new StringBuilder();
            Util.appendFormattedAndString(R.string.server_broadcast_remove, new Object[0], paramsBuilder, "?type=");
            paramsBuilder.append(params[0]);
            return paramsBuilder.toString();
        }

        return null;
    }

    /**
     * Empties frameStack before interrupting the worker, then waits up to 5 seconds for it to end.
     * Thread.interrupted() also clears the calling thread's interrupt flag, so if the caller was
     * interrupted, that interrupt is consumed and the worker is left running.
     */
    public final void stopWorker() {
        try {
            if (worker != null) {
                if (!Thread.interrupted()) {
                    try {
                        frameStack.clear();
                        worker.interrupt();
                        worker.join(5000);
                    } catch (Exception e) {
                        CrashReporter.instance.report(e, false);
                    }
                }
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, false);
        }
    }

    /**
     * Acts only while not active, with an activity, a video view and a primary state. Buffering is
     * shown only when that state is ready and buffering is true; every other case hides it.
     */
    public static void updateBufferingIndicator(PlaybackController controller, boolean buffering) {
        if (
            !controller.active &&
            controller.activity != null &&
            !controller.audioOnly &&
            controller.primaryPlayer != null &&
            controller.primaryPlayer.playerView != null
        ) {
            PlayerState stream = controller.primaryPlayer;
            stream.playerView.setShowBuffering(
                stream.ready &&
                buffering
                ? PlayerView.SHOW_BUFFERING_ALWAYS
                : PlayerView.SHOW_BUFFERING_NEVER
            );
        }
    }

    /**
     * Controller streams return their texture view or null. The ExoPlayer path needs a player view
     * whose surface is a TextureView, since any other surface type would fail the cast.
     */
    public final TextureView getVideoSurface(PlayerState parent) {
        if (parent.stream != null) {
            if (parent.stream.findTextureView() != null) {
                return parent.stream.findTextureView();
            } else {
                return null;
            }
        } else {
            return (TextureView) parent.playerView.getVideoSurfaceView();
        }
    }

    public void setMuted(boolean isMuted) {
        LiveStreamController stream = null;
        SimpleExoPlayer player = null;
        if (primaryPlayer != null) {
            player = primaryPlayer.player;
            stream = primaryPlayer.stream;
        }

        // When both slots exist, the pending state overrides the primary one, so only the newer
        // playback is muted or unmuted.
        if (pendingPlayer != null) {
            player = pendingPlayer.player;
            stream = pendingPlayer.stream;
        }

        if (stream != null) {
            // Stream controllers: muting first refreshes currentVolume so unmuting can return to
            // it. Unmuting does nothing if no fraction was ever recorded.
            if (isMuted) {
                updateVolumeLevel();
                stream.setVolume(0);
            } else if (currentVolume != -1f) {
                stream.setVolume(currentVolume);
            }
        } else if (player != null) {
            // ExoPlayer: the player's own volume is saved before muting and restored on unmute
            // when one was saved.
            if (isMuted) {
                originalVolume = player.getVolume();
                player.setVolume(0);
            } else if (originalVolume != -1F) {
                player.setVolume(originalVolume);
            }
        }
    }
}
