/*
 * Starts a recording for a ChatInputController, chosen by the mic button's tag. "AS" starts audio
 * recording directly. "VS" prepares the shared CallMediaRecorder under its lock: unmutes, deletes
 * old and leftover files, stops anything still running, installs a fresh MediaRecorder with a
 * RecorderInfoListener, and then posts the camera preview dialog to the UI thread. Failures in
 * that branch are reported to CrashReporter.
 */
package app.chat.photo;

import android.media.MediaRecorder;

import java.io.File;

import app.media.CallMediaRecorder;
import app.media.CameraPreviewDialogTask;
import app.media.RecorderInfoListener;
import app.support.CrashReporter;

public class RecordStartTask implements Runnable {
    public final ChatInputController owner;

    public RecordStartTask(ChatInputController ctrl){
        this.owner = ctrl;
    }

    @Override
    public void run() {
        if("AS".equals(owner.micButton.getTag())) owner.voiceRecorder.startAudioRecording();
        else if("VS".equals(owner.micButton.getTag())) {
            CallMediaRecorder recorder = owner.voiceRecorder;
            // Locks the recorder so this setup does not interleave with other code synchronized on
            // the same object.
            synchronized (recorder) {
                try {
                    recorder.unmuteMicrophone();
                    CallMediaRecorder.deleteOldFiles();
                    // Remove files left over from an earlier recording
                    File audioFile = recorder.audioFile;
                    if (audioFile != null && audioFile.exists()) {
                        try {
                            recorder.audioFile.delete();
                            File videoFile = recorder.audioFile;
                            if (videoFile != null && videoFile.exists()) {
                                recorder.audioFile.delete();
                            }
                        } catch (Exception e) {}
                    }
                    // Stops any earlier recording before the MediaRecorder field is replaced with
                    // a new instance.
                    recorder.stopAllRecording();
                    (recorder.mediaRecorder = new MediaRecorder()).setOnInfoListener(new RecorderInfoListener(recorder));
                    // The preview dialog touches views, so it is posted to the UI thread instead
                    // of run here.
                    recorder.activity.runOnUiThread(new CameraPreviewDialogTask(recorder));
                } catch (Throwable t) {
                    CrashReporter.instance.report(t, true);
                }
            }
        }
    }
}
