/*
 * Runnable that passes its stored playing flag to the host controller's analytics listener through
 * onIsPlayingChanged, with null as the first argument, and reports any exception to CrashReporter
 * instead of throwing.
 */
package app.broadcast.ui;

import app.support.CrashReporter;

public class PlayingStateNotifier implements Runnable {

    public final boolean playing;
    public final LiveStreamController host;

    public PlayingStateNotifier(LiveStreamController host, boolean playing) {
        this.host = host;
        this.playing = playing;
    }

    @Override
    public void run() {
        try {
            this.host.analyticsListener.onIsPlayingChanged(null, playing);
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

}
