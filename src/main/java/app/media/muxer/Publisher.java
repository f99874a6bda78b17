package app.media.muxer;

import java.util.concurrent.atomic.AtomicInteger;

// The interface to show basic publish operations.
public interface Publisher
{
    /**
     * Each call reports success as a boolean. publish takes the full server URL.
     */
    boolean connect(String url);

    /**
     * @param fullUrl The full URL of RTMP Server.
     * @return Success or not.
     */
    boolean publish(String fullUrl);

    void close();

    void publishAudioData(byte[] audioData, int size, int timestamp);

    void publishVideoData(byte[] videoFrameData, int size, int timestamp);

    AtomicInteger getVideoFrameCacheNumber();

    void setVideoResolution(int width, int height);
}
