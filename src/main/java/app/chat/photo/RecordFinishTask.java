/*
 * Stops an ongoing voice or video recording on a ChatInputController and, unless sendAfterStop is
 * set, sends the recorded file. The mic button's tag selects which recorder stop call runs.
 * Exceptions are reported, not thrown.
 */
package app.chat.photo;

import app.support.CrashReporter;

public class RecordFinishTask implements Runnable {
    public final ChatInputController owner;
    public final boolean sendAfterStop;

    public RecordFinishTask(ChatInputController ctrl, boolean attach){
        this.owner = ctrl;
        this.sendAfterStop = attach;
    }

    @Override
    public void run() {
        try {
            if("AI".equals(owner.micButton.getTag())) owner.voiceRecorder.stopAudioRecording();
            else if("VI".equals(owner.micButton.getTag())) owner.voiceRecorder.stopAllRecording();
            String path = owner.voiceRecorder.audioFile.getAbsolutePath();
            // The media type passed on is the first character of the tag, e.g. "AI" gives "A".
            if(!this.sendAfterStop && path !=null) owner.sendVoiceMessage(null, path, owner.micButton.getTag().toString().substring(0,1), false);
        }catch(Exception e){
            CrashReporter.instance.report(e, true);
        }
    }
}
