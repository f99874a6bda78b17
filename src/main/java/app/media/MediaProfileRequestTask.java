/*
 * Requests the profile of callHandler's target user under request key 51, with peerHandler as the
 * listener. peerHandler's onPreExecute therefore builds the profile URL, and its onPostExecute
 * starts the media call from the response.
 */
package app.media;

import com.mobile.eris.activity.MainActivity;

import app.support.CrashReporter;
import app.support.SessionManager;

import java.util.Objects;

public class MediaProfileRequestTask implements Runnable {
    public final CallSignaling callHandler;
    public final CallSignaling peerHandler;


    @Override
    public void run() {
        try {
            Objects.requireNonNull(SessionManager.getInstance().activity);
            MainActivity.appManager.requestHelper.executeTask(peerHandler, 51, true, String.valueOf(callHandler.targetUserId));
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
    }

    public MediaProfileRequestTask(CallSignaling callHandler, CallSignaling peerHandler) {
        this.callHandler = callHandler;
        this.peerHandler = peerHandler;
    }
}
