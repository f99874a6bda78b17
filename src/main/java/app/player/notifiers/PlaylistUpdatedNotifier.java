/*
 * Carries a playlist and its metadata captured at construction, and hands both to a player
 * callback's onPlaylistChanged when callCallback runs, with owner.this$0 as the player.
 */
package app.player.notifiers;

import androidx.media2.common.MediaMetadata;
import androidx.media2.common.SessionPlayer;
import androidx.media2.player.MediaPlayer;
import androidx.media2.player.MediaPlayer$9;

import java.util.List;

public final class PlaylistUpdatedNotifier implements MediaPlayer.SessionPlayerCallbackNotifier {
    public final MediaPlayer$9 owner;
    /**
     * Stored as given, without a copy, so later changes to the list are seen when callCallback
     * runs; nothing here checks it for null.
     */
    public final List playlist;
    public final MediaMetadata metadata;

    public PlaylistUpdatedNotifier(MediaPlayer$9 p,
                            List list,
                            MediaMetadata metadata) {
        this.owner = p;
        this.playlist = list;
        this.metadata = metadata;
    }

    @Override
    public void callCallback(SessionPlayer.PlayerCallback playerCallback) {
        playerCallback.onPlaylistChanged(this.owner.this$0, this.playlist, this.metadata);
    }
}
