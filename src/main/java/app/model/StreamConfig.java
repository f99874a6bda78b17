package app.model;

import java.io.Serializable;

public class StreamConfig extends BaseModel implements Serializable {

    public String hlsUrl;
    public String backupUrl;
    public String primaryUrl;
    public String dashUrl;

    public boolean liveFlag;
    public Integer bitrate;

    public Integer videoHeight;
    public Integer videoWidth;

    public Integer frameRate;
    public boolean hasAudio;
    public boolean hasVideo;

    public Integer bufferSize;
    public Integer latency;
    public Integer minBitrate;
    public Integer maxBitrate;
    public Integer keyFrame;
    public Integer retries;

    public boolean isSrtPrimary(Session session) {
        // The null checks come before any use, so a null URL or session returns false instead of
        // throwing.
        return hlsUrl != null && hlsUrl.startsWith("srt://") && session != null && session.live;
    }

    public boolean isSrtBackup(Session session) {
        return backupUrl != null && backupUrl.startsWith("srt://") && session != null && session.live;
    }

    { // default values
        videoWidth = 1280 * 960;
        videoHeight = 720;

        frameRate = -1;
        bitrate = 720;

        minBitrate = 307200;
        maxBitrate = 1228800;
        keyFrame = 0;

        bufferSize = 2;
        latency = 24;
        retries = 12;
    }

}
