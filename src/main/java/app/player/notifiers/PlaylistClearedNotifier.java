/*
 * When callCallback runs, reports a playlist change to a player callback, passing owner.this$0 as
 * the player and null for both the playlist and its metadata.
 */
package app.player.notifiers;

import androidx.media2.common.SessionPlayer;
import androidx.media2.player.MediaPlayer;
import androidx.media2.player.MediaPlayer$8;

public final class PlaylistClearedNotifier implements MediaPlayer.SessionPlayerCallbackNotifier {
    public final MediaPlayer$8 owner;

    public PlaylistClearedNotifier(MediaPlayer$8 p) {
        this.owner = p;
    }

    @Override
    public void callCallback(SessionPlayer.PlayerCallback playerCallback) {
        playerCallback.onPlaylistChanged(this.owner.this$0, null, null);
    }
}
