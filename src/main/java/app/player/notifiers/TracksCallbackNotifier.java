/*
 * Holds a track list and, when callCallback runs, reports it through onTracksChanged with
 * owner.this$0 as the player. Each call passes the same stored list instance.
 */
package app.player.notifiers;

import androidx.media2.common.SessionPlayer;
import androidx.media2.player.MediaPlayer;

import java.util.List;

public final class TracksCallbackNotifier implements MediaPlayer.SessionPlayerCallbackNotifier {
    public final MediaPlayer.Mp2Callback owner;
    public final List tracks;

    public TracksCallbackNotifier(MediaPlayer.Mp2Callback p,
                           List tracks) {
        this.owner = p;
        this.tracks = tracks;
    }

    @Override
    public void callCallback(SessionPlayer.PlayerCallback playerCallback) {
        playerCallback.onTracksChanged(this.owner.this$0, this.tracks);
    }
}
