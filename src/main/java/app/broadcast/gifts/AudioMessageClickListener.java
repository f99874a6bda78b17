/*
 * Toggles playback of an audio gift in a live stream's media view when its container is tapped,
 * using the container's tag as the play state. A null tag starts playback with the gift's image
 * field as the source and swaps the button to a stop icon; any other tag stops playback and
 * restores the play icon. The AudioPlayerListener passed to playEntry resets the same tag and icon
 * when playback ends, so the next tap starts again.
 */
package app.broadcast.gifts;

import android.view.View;
import android.widget.ImageView;

import com.erra.dating.app.R;

import app.media.MediaMessageView;
import app.model.GiftItem;

public class AudioMessageClickListener implements View.OnClickListener {
    public final View container;
    public final ImageView playButton;
    public final GiftPanel panel;
    public final GiftItem item;

    public AudioMessageClickListener(GiftPanel panel, View container, ImageView playButton, GiftItem item) {
        this.container = container;
        this.playButton = playButton;
        this.panel = panel;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        if (container.getTag() == null) {
            container.setTag("playing");
            playButton.setImageDrawable(panel.activity.getResources().getDrawable(R.drawable.icon_media_stop));
            MediaMessageView mediaMessageView = panel.liveHost.getStreamController();
            mediaMessageView.playEntry(MediaMessageView.NO_POSITION, item.image, false, null, new AudioPlayerListener(this));
        } else {
            playButton.setImageDrawable(panel.activity.getResources().getDrawable(R.drawable.icon_play));
            container.setTag(null);
            MediaMessageView mediaMessageView = panel.liveHost.getStreamController();
            mediaMessageView.removeEntry(MediaMessageView.NO_POSITION);
        }
    }
}
