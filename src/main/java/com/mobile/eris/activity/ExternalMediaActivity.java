/*
 * Shows one GIF from the Giphy SDK across the screen width, with a back icon that closes the
 * screen. onCreate reads a media id and a caption from the intent. When the id is non-empty, it
 * shows the progress bar, applies the default socket factory and asks MediaRepository's API for
 * that GIF, passing an ExternalMediaCallback wrapped in a SingleMediaCallback. resizeGif scales
 * gifView to the screen width and runs again on each configuration change.
 */
package com.mobile.eris.activity;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;

import com.erra.dating.app.R;
import com.giphy.sdk.core.models.Media;

import app.base.ui.BaseActivity;
import app.base.ui.ExternalMediaCallback;
import chat.giphy.MediaRepository;
import chat.giphy.SingleMediaCallback;
import app.image.LayoutUtils;
import app.network.SslCertificateManager;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;

import pl.droidsonroids.gif.GifImageView;

public class ExternalMediaActivity extends BaseActivity {

    /**
     * gifView and media are public and are not assigned anywhere in this class; resizeGif needs
     * both to be set.
     */
    public GifImageView gifView;
    public Media media;
    public MainActivity mainActivity = null;

    @Override
    public void onCreate(Bundle data) {
        super.onCreate(data);

        try {
            setContentView(R.layout.activity_external_media);
            this.mainActivity = SessionManager.getInstance().activity;
            String mediaId = getIntent().getExtras().getString("GIPHY_MEDIA_ID");
            String caption = getIntent().getExtras().getString("NAME");

            View closeIcon = findViewById(R.id.external_media_back_icon);
            closeIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            if(!StringUtils.isEmpty(mediaId)) {

                showProgressBar();

                MediaRepository repository = MediaRepository.instance;
                ExternalMediaCallback callback = new ExternalMediaCallback(this, caption);
                // The default socket factory is applied before the API call so that the request is
                // made with it.
                SslCertificateManager.instance.applyDefaultSocketFactory();
                repository.api.gifById(mediaId, new SingleMediaCallback(repository, callback));
            }
        } catch (Throwable th) {
            // log error
            CrashReporter.instance.report(th, true);
        }
    }

    /**
     * A configuration change such as rotation can change the screen width, so the GIF is resized
     * to match.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        resizeGif();
    }

    /**
     * Width is the full screen width and height keeps the original aspect ratio: on a screen 1080
     * pixels wide, a 480x270 original gives 1080*270/480 = 607 after integer division. Multiplying
     * before dividing keeps that precision. An original width of 0 or less makes the view square.
     * Any exception, including one from media or gifView not being set, is reported.
     */
    public final void resizeGif() {
        try {
            Point screenSize = LayoutUtils.getScreenSize(getApplicationContext());
            int gifPreferredWidth = screenSize.x;

            int gifPreferredHeight = 0;
            int originalGifWidth = media.getImages().getOriginal().getWidth();
            int originalGifHeight = media.getImages().getOriginal().getHeight();

            if (originalGifWidth > 0) {
                gifPreferredHeight = gifPreferredWidth * originalGifHeight / originalGifWidth;
            } else {
                gifPreferredHeight = gifPreferredWidth;
            }

            gifView.getLayoutParams().width = gifPreferredWidth;
            gifView.getLayoutParams().height = gifPreferredHeight;

            gifView.requestLayout();
        } catch (Exception ex) {
            // log error
            CrashReporter.instance.report(ex, true);
        }
    }
}
