/*
 * Reacts to ExoPlayer events for one player session of a PlaybackController. A ready state hides
 * the progress layout, marks the session ready and clears the buffering indicator. A buffering
 * state shows the indicator at most once per timeout window and flags the session for a seek,
 * which a later ready state performs once twice the timeout has passed since the last seek. An
 * inactive controller that needs a resume and sees playback end schedules a finish of the activity
 * 60 seconds later if the player is still ended then. A source error from falling behind the live
 * window seeks to the default position and prepares again.
 */
package app.broadcast.ui;

import android.os.Handler;

import app.support.CrashReporter;
import app.support.DateUtils;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;

public class PlayerEventListener implements Player.EventListener {
    public final PlaybackController controller;
    /**
     * Per-player state that this listener updates: the ready flag, the pending-seek flag and the
     * player it seeks.
     */
    public final PlaybackController.PlayerState session;

    public PlayerEventListener(PlaybackController controller, PlaybackController.PlayerState session) {
        this.controller = controller;
        this.session = session;
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        try {
            // While the controller has an analytics listener, state changes are ignored entirely,
            // and playerState is not recorded either.
            if (controller.analyticsListener != null) {
                return;
            }
            // Recorded so that the delayed finish check below can tell whether the state has moved
            // on from ended.
            controller.playerState = playbackState;
            if (playbackState == Player.STATE_READY) {
                controller.hideInProgressLayout();
                session.ready = true;
                PlaybackController.updateBufferingIndicator(controller, false);
                // The seek runs only if buffering flagged it and more than twice timeoutMs has
                // passed since updatedAt. With timeoutMs 5000, a ready event 12 s after the last
                // seek jumps to the default position, while one at 8 s keeps the flag for a later
                // ready event.
                if ( (session.needsSeek) &&
                 ((DateUtils.currentTimeMillis() - controller.updatedAt ) > (controller.timeoutMs * 2L))) {
                    session.needsSeek = false;
                    // Resetting updatedAt before seeking starts a new double-timeout window.
                    controller.updatedAt = DateUtils.currentTimeMillis();

                    session.player.seekToDefaultPosition();
                }
            } else if (playbackState == Player.STATE_BUFFERING) {
                //make sure its time to buffer
                if ((DateUtils.currentTimeMillis() - controller.startedAt) > controller.timeoutMs) {
                    controller.startedAt = DateUtils.currentTimeMillis();

                    PlaybackController.updateBufferingIndicator(controller, true);
                    session.needsSeek = true;
                }
            } else if( (!controller.active) && (controller.needsResume)) {
                if (playbackState == Player.STATE_ENDED) {
                    PlaybackController.updateBufferingIndicator(controller, true);
                        session.needsSeek  = true;
                        //lets wait some seconds and kill this activity
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //ensure the state has not changed
                                if( (controller.playerState == Player.STATE_ENDED) && (controller.activity != null) &&
                                            (!controller.activity.isFinishing()) && (controller.primaryPlayer != null) &&
                                        (controller.primaryPlayer.player != null) ) {
                                    controller.activity.finish();
                                }
                            }
                        }, 60 * 1000); //for 60 seconds
                }
            }
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Only a source error caused by BehindLiveWindowException is handled; any other error is
        // ignored here.
        if (error.type == ExoPlaybackException.TYPE_SOURCE && error.getSourceException() instanceof BehindLiveWindowException) {
            session.player.seekToDefaultPosition();
            session.player.prepare();
        }
    }


}
