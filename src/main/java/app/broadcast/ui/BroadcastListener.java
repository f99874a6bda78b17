package app.broadcast.ui;

/**
 * What a live stream's decoders and preview report to the stream's player. Silent decoded audio
 * means the stream stalled and is shown as buffering; sound ends it. A ready preview surface lets
 * the video decoder start.
 */
public abstract class BroadcastListener {

    /** The stream this listener reports to; without its analytics listener no sound is reported. */
    public LiveStreamController owner;

    public abstract void onBufferingStart();

    public abstract void onBufferingEnd();

    public abstract void onReady();
}
