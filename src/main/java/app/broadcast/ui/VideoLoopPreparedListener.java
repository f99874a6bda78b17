/*
 * Prepares a VideoView to play as a silent loop: once the media player is ready, it turns on
 * looping, sets both channel volumes to zero and starts playback. The service argument is not
 * kept.
 */
package app.broadcast.ui;

import android.media.MediaPlayer;
import android.widget.VideoView;

import com.mobile.eris.broadcast.BroadcastRecorderService;

public class VideoLoopPreparedListener implements MediaPlayer.OnPreparedListener {
    public final VideoView videoView;

    /**
     * {@inheritDoc}
     *
     * @see android.media.MediaPlayer.OnPreparedListener#onPrepared(android.media.MediaPlayer)
     */
    public void onPrepared(MediaPlayer obj) {
        obj.setLooping(true);
        obj.setVolume(0.0f, 0.0f);
        videoView.start();
    }

    public VideoLoopPreparedListener(
            final BroadcastRecorderService service,
            final VideoView videoView) {
        this.videoView = videoView;
    }
}
