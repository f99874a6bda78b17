/*
 * Finishes setting up a media controller once its session token has been resolved. Under the
 * controller's lock it installs a new implementation built from the context and extras captured at
 * construction. If the controller was already closed, it creates nothing and, after the lock is
 * released, notifies callbacks of the disconnection.
 */
package app.session.callbacks;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media2.session.MediaController;
import androidx.media2.session.SessionToken;

public final class SessionTokenCreatedListener
        implements SessionToken.OnSessionTokenCreatedListener {
    public final MediaController controller;
    public final Context context;
    public final Bundle extras;

    public SessionTokenCreatedListener(MediaController controller,
                                Context context,
                                Bundle bundle) {
        this.controller = controller;
        this.context = context;
        this.extras = bundle;
    }

    @Override
    public void onSessionTokenCreated(MediaSessionCompat.Token token, SessionToken sessionToken) {
        MediaController mediaController = this.controller;
        Context context = this.context;
        Bundle bundle = this.extras;
        boolean closed;
        // Reading mClosed and assigning mImpl inside the same lock means a close cannot land
        // between the check and the assignment.
        synchronized (mediaController.mLock) {
            closed = mediaController.mClosed;
            if (!closed) {
                mediaController.mImpl = mediaController.createImpl(
                        context, sessionToken, bundle);
            }
        }
        // Runs after the lock is released, so callbacks are not invoked while mLock is held; the
        // decision uses the value read inside the lock.
        if (closed) {
            mediaController.notifyAllControllerCallbacks(
                    new DisconnectedRunnable(mediaController));
        }
    }
}
