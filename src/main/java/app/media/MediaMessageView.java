/*
 * Builds chat-message views for recorded audio and video and drives their playback. An audio view
 * owns one MediaPlayer whose state lives in view tags: seekBar's tag is null before preparing,
 * then "preparing", "prepared" or "paused", and actionIcon's tag is "playing" or "stopped". A tap
 * fetches the file from disk or by download, sets it as source once and calls startPlayback, which
 * prepares first and starts when called again through the prepared listener; progressUpdater then
 * advances the bar every 50 ms. Video rows show a preview and open MediaPlayerActivity, and inline
 * VideoPlayer instances are tracked by list position in pendingEntries.
 */
package app.media;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.erra.dating.app.R;
import com.google.android.exoplayer2.Player;
import com.mobile.eris.activity.MediaPlayerActivity;

import app.base.ui.BaseActivity;
import app.api.mapper.ActivityStack;
import app.support.StringUtils;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.SessionManager;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class MediaMessageView {

    /**
     * Bound to the looper of the thread that builds this object; progressUpdater reposts itself
     * through it.
     */
    public Handler handler = new Handler();

    public ImageView actionIcon;

    public TextView durationText;

    public SeekBar seekBar;

    /**
     * Created by createAudioView and released when that view leaves the window.
     */
    public MediaPlayer player;

    /**
     * Used as the no-saved-volume mark for savedVolume, not as a position.
     */
    public static final Integer NO_POSITION = -1;

    /**
     * Inline video players keyed by list position; each is released by removeEntry before its key
     * is dropped.
     */
    public Map<Integer, VideoPlayer> pendingEntries = new HashMap<>();

    /**
     * setDataSource is only allowed on an idle MediaPlayer, so the source is set once and later
     * taps reuse it.
     */
    public boolean needsSource = true;

    /**
     * Music volume read before startPlayback first raised it; NO_POSITION means nothing is saved.
     */
    public int savedVolume = NO_POSITION;


    public final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // A Date in UTC with pattern mm:ss turns milliseconds into minutes and seconds, e.g.
            // 65000 shows 01:05; hours are dropped, so 3661000 shows 01:01.
            seekBar.setProgress(player.getCurrentPosition());
            TextView tv = durationText;
            SimpleDateFormat elapsedFormat = new SimpleDateFormat("mm:ss");
            elapsedFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            tv.setText(elapsedFormat.format(new Date(player.getCurrentPosition())));
            // Keeps polling every 50 ms while playing short of the bar's maximum. Once playback
            // has stopped within 100 ms of the end (e.g. max 5000, position 4950, gap 50) the view
            // is reset by stopOrPause(true); a pause further back just ends polling.
            if (player.getCurrentPosition() < seekBar.getMax() && player.isPlaying()) {
                handler.postDelayed(progressUpdater, 50);
            } else if (!player.isPlaying() &&
                    seekBar.getMax() - player.getCurrentPosition() < 100) {
                stopOrPause(true);
            }
        }
    };

    public static void startPlayback(MediaMessageView messageView) {
        try {
            // A null tag (never prepared, or reset by a stop) or zero duration means prepare is
            // needed; the prepared listener then calls back here, where the tag is no longer null
            // and the start branch runs.
            if (messageView.seekBar.getTag() == null || messageView.player.getDuration() == 0) {
                messageView.seekBar.setTag("preparing");
                messageView.player.prepare();
            } else {
                messageView.seekBar.setTag("prepared");
                messageView.player.start();
                // Seeking to the bar's progress resumes where the user paused or dragged to; the
                // maximum is then set from the real duration.
                messageView.player.seekTo(messageView.seekBar.getProgress());
                messageView.seekBar.setMax(messageView.player.getDuration());
                // Runs once directly, then reposts itself while playback continues.
                messageView.progressUpdater.run();
                messageView.actionIcon.setImageResource(R.drawable.icon_media_stop);
                messageView.actionIcon.setTag("playing");
            }
            // Forces the speaker on and raises music volume to the maximum. The level read before
            // the first raise is saved for stopOrPause to restore.
            AudioManager audioManager = (AudioManager) ActivityStack.instance.getCurrentActivity().getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(true);
            // Only the first raise saves the level, so repeated starts without a stop still
            // restore the original volume.
            if (messageView.savedVolume == NO_POSITION) {
                messageView.savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        } catch (Throwable ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

    public static void fetchMediaFile(final FileCallback callback, final String profileId,
                                       final String msgId, String mediaType) {
        try {
            // The local file is keyed by message id; if it exists the callback fires at once on
            // the calling thread.
            final File file = CallMediaRecorder.getMediaFile(msgId, null);
            if (file.exists()) {
                callback.onReady(file.getAbsolutePath());
            } else {
                (new MediaDownloader()).downloadMedia(new MediaDownloader.DownloadCallback() {
                    @Override
                    public void onCompleted(boolean result) {
                        // A failed download never calls the callback, so the caller gets no
                        // result.
                        if (result) {
                            callback.onReady(file.getAbsolutePath());
                        }
                    }
                }, profileId, msgId, mediaType);
            }
        } catch(Throwable ex){
            CrashReporter.instance.report(ex, true);
        }
    }

    public View createVideoView(final Long profileId, final Long msgId, String durationMilis) {

        // Server URL used for the preview image when no cached frame is found on disk.
        String profileImagePath = AppUtils.getServerBaseUrl()+"/fileUpload?action=mediaDownload&profileId=" + profileId +"&msgId=" + msgId + "&mediaType=VP";

        BaseActivity activity = ActivityStack.instance.getCurrentActivity();
        View view = activity.getViewFromLayout(R.layout.media_camera_view, null);

        actionIcon = (ImageView) view.findViewById(R.id.media_action_icon);
        durationText = (TextView) view.findViewById(R.id.media_duration);
        ImageView preview = (ImageView) view.findViewById(R.id.media_camera_preview);
        ImageView playIcon = (ImageView) view.findViewById(R.id.media_camera_icon);
        playIcon.setColorFilter(activity.getResources().getColor(R.color.black));


        boolean previewLoaded = false;

        // A .jpeg from CallMediaRecorder.getMediaFile keyed by the message id is decoded first;
        // decode errors are reported without ending the view build.
        if (msgId != null) {
            File videoResourceFile = CallMediaRecorder.getMediaFile("" + (msgId), ".jpeg");
            Bitmap bmp = null;
            try {
                if (videoResourceFile.exists())
                {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    bmp = BitmapFactory.decodeFile(videoResourceFile.getAbsolutePath(), options);
                }
            } catch (Exception ex) {
                CrashReporter.instance.report(ex, false);
            }
            if (bmp != null) {
                preview.setImageBitmap(bmp);
                previewLoaded = true;
            }
        }
        // Falls back to loading the preview from the server when there is no id, no file or no
        // decodable bitmap.
        if (!previewLoaded) {
            SessionManager.getInstance().activity.appManager.requestHelper.gifLoader.loadImageWithStyle(profileImagePath, preview);
        }

        // Duration is shown only for a non-empty numeric string other than "none"; otherwise the
        // layout's own text stays.
        if (!StringUtils.isEmpty(durationMilis) && !"none".equals(durationMilis)) {
            if (StringUtils.isNumeric(durationMilis)) {
                TextView tv = durationText;
                SimpleDateFormat durationFormat = new SimpleDateFormat("mm:ss");
                durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                tv.setText(durationFormat.format(new Date(Long.parseLong(durationMilis))));
            }
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // String.valueOf turns a null id into "null", which is then what the player screen
                // receives.
                String profileIdString = String.valueOf(profileId);
                String msgIdString = String.valueOf(msgId);

                Activity activity = ActivityStack.instance.getCurrentActivity();
                Intent myIntent = new Intent(activity.getApplicationContext(), MediaPlayerActivity.class);
                myIntent.putExtra("profileId", profileIdString);
                myIntent.putExtra("msgId", msgIdString);
                activity.startActivity(myIntent);

            }
        });
        return view;
    }

    /**
     * Releases and drops only players whose ended flag is set; running players stay. Keys are
     * copied first because removeEntry changes the map, which would break an iteration over
     * keySet.
     */
    public void stopPlayingEntries() {
        try
        {
            ArrayList<Integer> keysList = new ArrayList<>();
            for (Integer key : pendingEntries.keySet()) {
                keysList.add(key);
            }
            if (keysList.size() <= 0) {
                return;
            }
            for (Integer pos : keysList) {
                VideoPlayer vp = pendingEntries.get(pos);
                if (vp != null) {
                    if (vp.ended) {
                        removeEntry(pos);
                    }
                }
            }
        }catch (Exception ex){

            CrashReporter.instance.report(ex, true);
        }
    }

    public boolean playEntry(Integer pos, String videoFileFullPath, boolean isWav, Float aspectRatio, Player.EventListener delegate) {
        boolean addedToPending = false;
        try
        {
            // Any player already at pos is released before the new one starts; it is stored only
            // if play returns, so a throwing play leaves nothing at pos and the method returns
            // false.
            removeEntry(pos);
            stopPlayingEntries();
            VideoPlayer videoPlayer = new VideoPlayer();
            videoPlayer.play(videoFileFullPath, isWav, aspectRatio, delegate);
            pendingEntries.put(pos, videoPlayer);
            addedToPending = true;
        }
        catch (Exception ex)
        {
            CrashReporter.instance.report(ex, true);
        }
        return addedToPending;
    }

    public void stopAllEntries() {
        try {
            // Keys are copied for the same reason as in stopPlayingEntries.
            ArrayList<Integer> keysList = new ArrayList<>();
            for (Integer key : pendingEntries.keySet()) {
                keysList.add(key);
            }
            if (keysList.size() <= 0) {
                return;
            }
            for (Integer pos : keysList) {
                removeEntry(pos);
            }
        } catch (Exception e) {
            CrashReporter.instance.reportError(e);
        }
    }

    /**
     * Returns true also when nothing was stored at pos; false only if release or removal threw.
     */
    public boolean removeEntry(Integer pos) {
        boolean removeOk = false;
        try {
            VideoPlayer vp = pendingEntries.get(pos);
            if (vp != null) {
                vp.release();
                pendingEntries.remove(pos);
            }
            removeOk = true;
        } catch (Exception e) {
            CrashReporter.instance.reportError(e);
        }
        return removeOk;
    }

    public final void stopOrPause(boolean stop) {
        try {
            if (stop) {
                // A stopped MediaPlayer must be prepared again before it can start, so the tag is
                // cleared to send the next startPlayback down the prepare branch, and the bar goes
                // back to 0.
                player.stop();
                seekBar.setTag(null);
                seekBar.setProgress(0);
            } else {
                player.pause();
                // A paused player can start again directly, so the non-null tag lets startPlayback
                // take the start branch.
                seekBar.setTag("paused");
            }
            actionIcon.setTag("stopped");
            actionIcon.setImageResource(R.drawable.icon_media_play);
            // Undoes startPlayback's volume raise and speakerphone only when a level was saved,
            // then clears the mark.
            if (savedVolume != NO_POSITION) {
                AudioManager audioManager = (AudioManager) ActivityStack.instance.getCurrentActivity().getSystemService(Context.AUDIO_SERVICE);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                audioManager.setSpeakerphoneOn(false);
                savedVolume = NO_POSITION;
            }
        } catch (Throwable ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

    public View createAudioView(final Long profileId, final Long msgId, String durationMiliseconds) {
        player = new MediaPlayer();

        BaseActivity activity = ActivityStack.instance.getCurrentActivity();
        View view = activity.getViewFromLayout(R.layout.media_audio_view, null);

        actionIcon = (ImageView) view.findViewById(R.id.media_action_icon);
        seekBar = (SeekBar) view.findViewById(R.id.media_seek_bar);
        durationText = (TextView) view.findViewById(R.id.media_duration);

        // A chat row that is bound again builds a new view and player, so this player is
        // stopped and released the first time its view leaves the window.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                handler.removeCallbacks(progressUpdater);
                if (player.isPlaying()) {
                    stopOrPause(true);
                }
                player.release();
                v.removeOnAttachStateChangeListener(this);
            }
        });

        if (!StringUtils.isEmpty(durationMiliseconds) && !"none".equals(durationMiliseconds)) {
            if (StringUtils.isNumeric(durationMiliseconds)) {
                TextView tv = durationText;
                SimpleDateFormat durationFormat = new SimpleDateFormat("mm:ss");
                durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                tv.setText(durationFormat.format(new Date(Long.parseLong(durationMiliseconds))));
            }
        }

        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                // Calls startPlayback again so it takes the start branch now that the player is
                // prepared.
                startPlayback(MediaMessageView.this);
            }
        });

        actionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while playing pauses; any other state asks for storage permission first,
                // and nothing happens if it is denied or no activity is current.
                if ("playing".equals(actionIcon.getTag())) {
                    stopOrPause(false);
                } else {
                    final BaseActivity baseActivity = ActivityStack.instance.getCurrentActivity();
                    if (baseActivity != null) {
                        BaseActivity.PermissionCallback callback = new BaseActivity.PermissionCallback() {
                            @Override
                            public void onGranted() {
                                try {
                                    fetchMediaFile(new FileCallback() {
                                                       @Override
                                                       public void onReady(String path) {
                                                           try {
                                                               if (player.isPlaying()) {
                                                                   stopOrPause(false);
                                                               }
                                                               if (needsSource) {
                                                                   player.setDataSource(path);
                                                                   needsSource = false;
                                                               }
                                                               startPlayback(MediaMessageView.this);
                                                           } catch (Throwable ex) {
                                                               // Any failure setting the source or starting is
                                                               // shown as a missing-file message and reported.
                                                               baseActivity.showSnackBar("Video is not exist on server.");
                                                               CrashReporter.instance.report(ex, false);
                                                           }
                                                       }
                                                   }, String.valueOf(profileId),
                                            String.valueOf(msgId), "A");
                                } catch (Throwable ex) {
                                    CrashReporter.instance.report(ex, true);
                                }
                            }

                            @Override
                            public void onDenied() {
                            }
                        };
                        baseActivity.requestPermission(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                                callback);
                    }
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user restart playback; setProgress calls from progressUpdater
                // arrive with fromUser false. The 100 ms sleep runs on the UI thread between the
                // pause and the restart, and startPlayback then seeks to the new progress.
                if (fromUser) {
                    try {
                        stopOrPause(false);
                        Thread.sleep(100);
                        startPlayback(MediaMessageView.this);
                    } catch (Throwable ex) {
                        CrashReporter.instance.report(ex, true);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        return view;
    }

    public interface FileCallback {
        void onReady(String path);
    }
}
