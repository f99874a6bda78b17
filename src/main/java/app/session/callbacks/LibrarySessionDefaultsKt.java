/*
 * Static forwarding helpers that take a library session implementation. Each one calls the
 * matching getter on impl and returns the result, either the session callback or the session
 * instance.
 */
package app.session.callbacks;

import androidx.media2.session.MediaLibraryService;
import androidx.media2.session.MediaSession;

public final class LibrarySessionDefaultsKt {
    public static MediaSession.SessionCallback $default$getCallback(
            MediaLibraryService.MediaLibrarySession.MediaLibrarySessionImpl impl) {
        return impl.getCallback();
    }

    public static MediaSession $default$getInstance(
            MediaLibraryService.MediaLibrarySession.MediaLibrarySessionImpl impl) {
        return impl.getInstance();
    }
}
