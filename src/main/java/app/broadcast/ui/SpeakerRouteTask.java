/*
 * Routes call audio to the speakerphone unless a wired headset is plugged in. Failures are
 * reported with the flag set to false.
 */
package app.broadcast.ui;

import android.media.AudioManager;

import app.support.CrashReporter;

import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.broadcast.BroadcasterService;

import java.net.CookieManager;

public class SpeakerRouteTask implements Runnable {

    @Override
    public void run() {
        try {
            // Speakerphone on means no wired headset. With a headset, speakerphone is turned off.
            audioManager.setSpeakerphoneOn(!audioManager.isWiredHeadsetOn());
            LiveVideoBroadcastActivity activity = service.activity;
            CookieManager cookieManager = PlaybackController.cookieManager;
        } catch (Exception e) {
            CrashReporter.instance.report(e, false);
        }
    }

    public SpeakerRouteTask(BroadcasterService service, AudioManager mgr) {
        this.service=service;
        this.audioManager=mgr;
    }

    public final BroadcasterService service;
    public final AudioManager audioManager;
}
