/*
 * Watches ExoPlayer state changes for an audio gift started by its owning
 * AudioMessageClickListener, and on STATE_ENDED restores the owner's play icon and clears its
 * container tag so the next tap plays again.
 */
package app.broadcast.gifts;

import com.erra.dating.app.R;
import com.google.android.exoplayer2.Player;

public class AudioPlayerListener implements Player.EventListener {

    public final AudioMessageClickListener owner;

    public AudioPlayerListener(AudioMessageClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (playbackState == Player.STATE_ENDED) {
            // Reset button image and playing tag
            owner.playButton.setImageDrawable(owner.panel.activity.getResources().getDrawable(R.drawable.icon_play));
            owner.container.setTag(null);
        }
    }

}
