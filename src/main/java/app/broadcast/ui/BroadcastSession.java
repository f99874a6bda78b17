/*
 * Controls the broadcasting activity during a live stream. stopBroadcast stops the stream, sends
 * event 402 for the current user's room, restores audio and shows the "stream ended" toast.
 * onStateChanged handles state 1 when it is not a configuration change: it pauses the publisher,
 * sets status 450 unless a photo share is active, and schedules finishTimeout. The backgrounded
 * flag is shared between these parts, because finishTimeout finishes the activity only if the flag
 * is still set when the delay runs.
 */
package app.broadcast.ui;

import android.os.Handler;

import com.erra.dating.app.R;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.broadcast.BroadcasterService;

import app.support.CrashReporter;

public class BroadcastSession {
    public LiveVideoBroadcastActivity activity;
    public boolean backgrounded;
    public BroadcasterService broadcaster;
    public boolean pauseNotified;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so
     * finishTimeout runs on that thread.
     */
    public Handler handler = new Handler();
    /**
     * Checks backgrounded and the activity at run time, not when it is posted, so a session that
     * has left the background and cleared the flag is not finished.
     */
    public Runnable finishTimeout = new Runnable() {
        @Override
        public void run() {
            if (backgrounded) {
                if (activity != null) {
                    activity.finish();
                }
            }
        }
    };
    public BroadcastSession(LiveVideoBroadcastActivity activity, BroadcasterService broadcaster) {
        this.broadcaster = broadcaster;
        this.activity = activity;
    }
    public void stopBroadcast() {
        try {
            // Copies the field into a local so the null check and the calls that follow read one
            // reference.
            BroadcasterService broadcaster = this.broadcaster;
            if (broadcaster != null) {
                // Streaming stops before the room event is sent, and audio is restored last.
                // Failures in any step go to the crash reporter and are not rethrown.
                broadcaster.stopStreaming(true);
                LiveVideoBroadcastActivity activity = broadcaster.activity;
                if (activity != null) {
                    BroadcastEventHandler events = activity.screen.apiClient;
                    events.dispatchEvent(events.screen.currentUser.roomId, "", 402);

                }
                this.broadcaster.restoreAudio();
            }
            // Shown even when there is no broadcaster to stop.
            activity.showToast(R.string.live_stream_ended);
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    public void onStateChanged(int newState, boolean isChangingConfig) {
        try {
            // Set for every state change, before the state is checked, so a pending finishTimeout
            // sees it as true.
            backgrounded = true;
            if (newState == 1) {
                // Configuration changes such as rotation are skipped, so the stream and status are
                // left alone and no five-minute finish timer (300000 ms) is queued.
                if (broadcaster != null && !isChangingConfig) {
                    if (broadcaster.publisher != null) {
                        broadcaster.publisher.setActivityPaused(true);
                    }
                    if (activity != null) {
                        if (!pauseNotified) {
                            pauseNotified = true;
                        }
                    }
                    // True only when a publisher exists and it reports photo share info. In that
                    // case the 450 status is not sent.
                    boolean shared = (broadcaster.publisher != null && broadcaster.publisher.getPhotoShareInfo() != null ? true : false);
                    if (!shared) {
                        activity.screen.apiClient.setStatus(450);
                    }
                    // finish the activity if it is still in the background after five minutes
                    handler.postDelayed(finishTimeout, 1000 * 60 * 5);
                }
            }
        }
        catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }
}
