/*
 * Queues voice-message files and plays them one at a time through MediaManager. addToStack pushes
 * a file and starts playback only when idle; playFromStack pops the newest entry and starts its
 * manager, and each manager calls playFromStack again when it finishes, so the chain runs until
 * the stack empties and playing turns false. Active managers are tracked by playerId so a new
 * message for the same id stops the old one.
 */
package net.midezo.yasea;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class MediaStack {

    private static MediaStack ourInstance = new MediaStack();

    public static MediaStack getInstance() {
        return ourInstance;
    }

    /**
     * Entries are removed by MediaManager.release when a decode ends.
     */
    public Map<Integer, MediaManager> mediaManagerMap = new HashMap<Integer, MediaManager>();
    public SrsPublisher srsPublisher;
    public Stack<MediaInfo> mediaInfoStack = new Stack<MediaInfo>();
    private boolean playing = false;

    public class MediaInfo {
        public File file;
        public Integer playerId;

        public MediaInfo(Integer playerId, File file) {
            this.playerId = playerId;
            this.file = file;
        }

        public File getFile() {
            return file;
        }

        public Integer getPlayerId() {
            return playerId;
        }

        public void setFile(File file) {
            this.file = file;
        }

        public void setPlayerId(Integer playerId) {
            this.playerId = playerId;
        }
    }

    public MediaStack() {

    }

    public synchronized void addToStack(SrsPublisher srsPublisher, Integer playerId, File file) {
        try {
            this.srsPublisher = srsPublisher;

            mediaInfoStack.push(new MediaInfo(playerId, file));
            // Playback starts here only when nothing is currently playing. Otherwise the
            // item waits until a finishing decoder calls playFromStack.
            if (!playing) {
                playFromStack();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Last in, first out: if A then B are queued while something plays, B plays before A.
     */
    public synchronized void playFromStack() {
        try {
            if (!mediaInfoStack.isEmpty()) {
                MediaInfo mediaInfo = mediaInfoStack.pop();
                playing = true;
                if (mediaInfo != null)
                    playVoiceMessage(mediaInfo.getPlayerId(), mediaInfo.getFile());
            } else {
                playing = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any manager already running for this playerId is stopped first, keeping the shared PCM
     * stack; if the file cannot be opened or decoded, the queue skips to the next entry.
     */
    public void playVoiceMessage(Integer playerId, File voiceFile) {
        try {
            stopVoiceMessage(playerId, false);

            MediaManager mediaManager = new MediaManager(srsPublisher, this, playerId);
            mediaManager.writeFileData(voiceFile);
            mediaManagerMap.put(playerId, mediaManager);
        } catch (Exception e) {
            e.printStackTrace();
            playFromStack();
        }
    }

    public void removeFromMediaManagerMap(Integer playerId) {
        try {
            mediaManagerMap.remove(playerId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * flush true also clears the PCM stack shared by every MediaManager.
     */
    public void stopVoiceMessage(Integer playerId, boolean flush) {
        try {
            MediaManager mediaManager = mediaManagerMap.get(playerId);
            if (mediaManager != null)
                mediaManager.stopExternally(flush);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
