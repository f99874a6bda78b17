/*
 * Receives the result of a Giphy media request, either a media list or an error.
 */
package chat.giphy;

import com.giphy.sdk.core.models.Media;

import java.util.List;

public interface MediaListener {
    void onError(Throwable error);

    void onMediaLoaded(List<Media> media);
}
