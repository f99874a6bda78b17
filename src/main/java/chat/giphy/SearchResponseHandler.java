package chat.giphy;

import com.giphy.sdk.core.network.api.CompletionHandler;
import com.giphy.sdk.core.network.response.ListMediaResponse;

/**
 * Hands search results to the listener. Unlike trending results they are not kept in the
 * repository. A null response or null data goes to onError with the throwable as given, which may
 * be null.
 */
public class SearchResponseHandler implements CompletionHandler {
    public final MediaListener callback;

    public SearchResponseHandler(MediaRepository mediaRepository, MediaListener mediaListener) {
        this.callback = mediaListener;
    }

    @Override
    public void onComplete(Object responseObj, Throwable e) {
        ListMediaResponse response = (ListMediaResponse) responseObj;
        if (response != null && response.getData() != null) {
            this.callback.onMediaLoaded(response.getData());
            return;
        }
        this.callback.onError(e);
    }
}
