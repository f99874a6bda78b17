/*
 * Wraps a single ExoPlayer instance. play always releases the previous player, builds a new one on
 * the current activity, attaches the caller's listener and an internal one that sets ended on
 * STATE_ENDED, applies looping and volume, and starts playback. release stops and frees the
 * player. ended is false from the start of play until playback ends or release runs.
 */
package app.media;

import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import app.api.mapper.ActivityStack;
import app.base.ui.BaseActivity;
import app.support.CrashReporter;

public class VideoPlayer {

    public SimpleExoPlayer player;
    public boolean ended = false;

    public void play(String source, boolean isLooping, Float volume, Player.EventListener listener) {
        try {
            release();
            this.ended = false;
            ActivityStack stack = ActivityStack.instance;
            BaseActivity currentActivity = stack.getCurrentActivity();

            // Built on the activity at the top of the stack at call time; errors here are reported
            // and leave player unset.
            player = new SimpleExoPlayer.Builder(currentActivity).build();
            Uri uri = Uri.parse(source);
            MediaItem mediaItem = MediaItem.fromUri(uri);
            player.setMediaItem(mediaItem);
            if (listener != null) {
                player.addListener(listener);
            }
            player.addListener(new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    if (playbackState == Player.STATE_ENDED) {
                        ended = true;
                    }
                }
            });
            if (isLooping) {
                player.setRepeatMode(Player.REPEAT_MODE_ALL);
            }
            // A null volume leaves the player's default volume unchanged.
            if (volume != null) {
                player.setVolume(volume);
            }
            // Set before prepare so playback begins automatically once the media is buffered.
            player.setPlayWhenReady(true);
            player.prepare();
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, false);
        }
    }

    /**
     * Marks ended true even when no player existed; errors are only logged, not reported as
     * crashes.
     */
    public void release() {
        try {
            if (player != null) {
                player.stop();
            }
            if (player != null) {
                player.release();
            }
            player = null;
            ended = true;
        } catch (Exception ex) {
            CrashReporter.instance.log(ex);
        }
    }
}
