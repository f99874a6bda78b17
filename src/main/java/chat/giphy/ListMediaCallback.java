/*
 * Adapts a Giphy list response to a MediaListener: a null response reports the throwable through
 * onError, a response with data delivers that list through onMediaLoaded, and a response without
 * data calls neither.
 */
package chat.giphy;

import com.giphy.sdk.core.network.api.CompletionHandler;
import com.giphy.sdk.core.network.response.ListMediaResponse;

public class ListMediaCallback implements CompletionHandler {
    public final MediaListener callback;

    public ListMediaCallback(MediaRepository mediaRepository, MediaListener mediaListener) {
        this.callback = mediaListener;
    }

    @Override
    public void onComplete(Object object, Throwable throwable) {
        ListMediaResponse listMediaResponse = (ListMediaResponse) object;
        if (listMediaResponse == null) {
            this.callback.onError(throwable);
            return;
        } else {
            if (listMediaResponse.getData() == null) return;
            this.callback.onMediaLoaded(listMediaResponse.getData());
            return;
        }
    }
}
