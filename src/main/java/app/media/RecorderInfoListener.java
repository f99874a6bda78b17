/*
 * Listens for a MediaRecorder reaching its maximum duration, then stops recording and releases the
 * recorder, camera and preview dialog through stopAllRecording.
 */
package app.media;

import android.media.MediaRecorder;

public class RecorderInfoListener implements MediaRecorder.OnInfoListener{
    public final CallMediaRecorder recorder;

    public RecorderInfoListener(CallMediaRecorder recorder) {
        this.recorder = recorder;
    }
    @Override
    public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            recorder.stopAllRecording();
        }
    }
}
