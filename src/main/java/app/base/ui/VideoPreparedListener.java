/*
 * Media player callback that starts the given video view and gives it focus once playback is
 * prepared, so playback begins only after the source is ready.
 */
package app.base.ui;

import android.media.MediaPlayer;
import android.widget.VideoView;

import com.mobile.eris.activity.MediaPlayerActivity;

/**
 * Class : VideoPreparedListener.
 */
public class VideoPreparedListener  implements android.media.MediaPlayer.OnPreparedListener {
    public final VideoView videoView;

    @Override
    public void onPrepared(android.media.MediaPlayer mp) {
        videoView.start();
        videoView.requestFocus();
    }

    public VideoPreparedListener(MediaPlayerActivity activity, VideoView videoView) {
        this.videoView = videoView;
    }
}
