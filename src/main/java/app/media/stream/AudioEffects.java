/*
 * Holds the publisher and recorder of an audio capture and releases the platform echo canceler,
 * gain control and noise suppressor.
 */
package app.media.stream;

import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import net.midezo.yasea.SrsPublisher;

public class AudioEffects {

    /**
     * Static, so one set of effects is shared by all instances, and release on any instance clears
     * it for all.
     */
    public static AcousticEchoCanceler echoCanceler = null;
    public static AutomaticGainControl gainControl = null;
    public static NoiseSuppressor noiseSuppressor = null;

    public SrsPublisher publisher;
    public AudioRecord recorder;
    public int channels;

    public AudioEffects(SrsPublisher publisher, AudioRecord recorder){
        this.publisher = publisher;
        this.recorder = recorder;
    }

    /**
     * Disables each effect before releasing it and nulls the field, so a second call does nothing.
     */
    public void release(){
        if (echoCanceler != null) {
            echoCanceler.setEnabled(false);
            echoCanceler.release();
            echoCanceler = null;
        }
        if (gainControl != null) {
            gainControl.setEnabled(false);
            gainControl.release();
            gainControl = null;
        }

        if (noiseSuppressor != null){
            noiseSuppressor.setEnabled(false);
            noiseSuppressor.release();
            noiseSuppressor = null;
        }

    }
}
