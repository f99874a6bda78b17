/*
 * Captures a player and a track list, then forwards both to an event callback's onTracksChanged
 * when notify runs. Only the list reference is stored, so changes made to it later are visible at
 * notify time.
 */
package app.player.notifiers;

import androidx.media2.player.ExoPlayerMediaPlayer2Impl;
import androidx.media2.player.MediaPlayer2;

import java.util.List;

public final class TracksChangedNotifier implements ExoPlayerMediaPlayer2Impl.Mp2EventNotifier {
    public final ExoPlayerMediaPlayer2Impl player;
    public final List tracks;

    public TracksChangedNotifier(ExoPlayerMediaPlayer2Impl player,
                          List tracks) {
        this.player = player;
        this.tracks = tracks;
    }

    @Override
    public void notify(MediaPlayer2.EventCallback callback) {
        callback.onTracksChanged(player, tracks);
    }
}
