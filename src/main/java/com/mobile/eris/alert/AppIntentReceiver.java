package com.mobile.eris.alert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import app.support.CrashReporter;

/**
 * Headset receiver registered by MainActivity for HEADSET_PLUG. Audio goes to the loudspeaker
 * exactly when no wired headset is plugged in, as for calls and live streams.
 */
public class AppIntentReceiver extends BroadcastReceiver {

    /**
     * The intent's "state" extra is 1 when a headset was plugged in and 0 when it was removed.
     * Other actions are ignored; failures are reported.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                boolean plugged = intent.getIntExtra("state", 0) == 1;
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    audioManager.setSpeakerphoneOn(!plugged);
                }
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, false);
        }
    }
}
