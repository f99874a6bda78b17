/*
 * Switches device audio into call mode and back. activate saves the mode, speakerphone and
 * microphone-mute state, routes sound to the speaker unless a wired headset is plugged in, unmutes
 * the microphone and sets MODE_IN_COMMUNICATION; close restores the saved values. The active flag
 * makes repeated calls no-ops and lets close act only after activate. Each setter runs only when
 * the current value differs.
 */
package app.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import app.broadcast.ui.PlaybackController;

import java.net.CookieManager;

public class CallAudioManager {

    public AudioManager audioManager = null;
    public Context context = null;
    public boolean active = false;
    public int savedAudioMode = AudioManager.MODE_INVALID;
    public boolean savedSpeakerphone = false;
    public boolean savedMicMute = false;

    public CallAudioManager(Context context) {
        Log.d("AppRTCAudioManager", "AppRTCAudioManager");
        this.audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        this.context = context;
    }

    @SuppressLint("WrongConstant")
    public void activate() {
        Log.d("AppRTCAudioManager", "init");
        if (active) {
            return;
        }
        // Saved before anything is changed, so close can return to the pre-call state.
        savedAudioMode = audioManager.getMode();
        savedSpeakerphone = audioManager.isSpeakerphoneOn();
        savedMicMute = audioManager.isMicrophoneMute();
        boolean headphonesAvailable = audioManager.isWiredHeadsetOn();
        boolean speakerphone = !headphonesAvailable;
        if (audioManager.isSpeakerphoneOn() != speakerphone) {
            audioManager.setSpeakerphoneOn(speakerphone);
        }
        boolean micMute = false;
        if (audioManager.isMicrophoneMute() != micMute) {
            audioManager.setMicrophoneMute(micMute);
        }
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        active = true;
        CookieManager cookieManager = PlaybackController.cookieManager;
    }

    @SuppressLint("WrongConstant")
    public void close() {
        Log.d("AppRTCAudioManager", "close");
        if (!active) {
            return;
        }
        // The mode is restored before speaker and microphone so they are reapplied under the
        // original mode.
        audioManager.setMode(savedAudioMode);
        boolean speakerphone = savedSpeakerphone;
        if (audioManager.isSpeakerphoneOn() != speakerphone) {
            audioManager.setSpeakerphoneOn(speakerphone);
        }
        boolean micMute = savedMicMute;
        if (audioManager.isMicrophoneMute() != micMute) {
            audioManager.setMicrophoneMute(micMute);
        }
        active = false;
    }

}
