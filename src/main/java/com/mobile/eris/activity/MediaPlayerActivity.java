/*
 * Plays a video message. It reads profileId and msgId from the extras, asks for external storage
 * permissions, and on grant fetches the media file with type "V" through MediaMessageView. Once
 * the file path arrives, it attaches a MediaController to the VideoView, sets the path and hands
 * preparation to VideoPreparedListener. A denial leaves the empty layout open.
 */
package com.mobile.eris.activity;

import android.Manifest;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.erra.dating.app.R;

import app.base.ui.BaseActivity;
import app.base.ui.VideoPreparedListener;
import app.media.MediaMessageView;
import app.support.CrashReporter;

public class MediaPlayerActivity extends BaseActivity {
    public static final int defaultValue = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_media_player);
            // A missing extra is null here and becomes the text "null" through String.valueOf
            // below.
            final String profileId = getIntent().getExtras().getString("profileId");
            final String msgId = getIntent().getExtras().getString("msgId");
            //Request for permission
            requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, new BaseActivity.PermissionCallback() {
                @Override
                public void onGranted() {
                    try {
                        MediaMessageView.fetchMediaFile(new MediaMessageView.FileCallback() {
                            @Override
                            public void onReady(String filePath) {
                                try {
                                    // Runs when fetchMediaFile supplies the path; an error while
                                    // setting up the player is reported and leaves the view empty.
                                    final VideoView videoView = findViewById(R.id.player_videoview);
                                    MediaController videoController = new MediaController(MediaPlayerActivity.this);
                                    videoController.setAnchorView(videoView);
                                    videoView.setMediaController(videoController);
                                    videoView.setVideoPath(filePath);
                                    videoView.setOnPreparedListener(new VideoPreparedListener(MediaPlayerActivity.this, videoView));
                                } catch (Throwable ex) {
                                    CrashReporter.instance.report(ex, true);
                                }
                            }
                        }, String.valueOf(profileId), String.valueOf(msgId), "V");
                    } catch (Throwable ex) {
                        CrashReporter.instance.report(ex, true);
                    }
                }

                @Override
                public void onDenied() {

                }
            });
        }catch (Throwable ex){
            CrashReporter.instance.report(ex, true);
        }
    }
}
