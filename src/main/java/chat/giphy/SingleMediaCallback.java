/*
 * Adapts a Giphy single-media response to a MediaListener, wrapping the one media in a new list
 * for onMediaLoaded.
 */
package chat.giphy;

import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.network.api.CompletionHandler;
import com.giphy.sdk.core.network.response.MediaResponse;

import java.util.ArrayList;

public class SingleMediaCallback implements CompletionHandler {
    public final MediaListener callback;

    public SingleMediaCallback(MediaRepository mediaRepository, MediaListener mediaListener) {
        this.callback = mediaListener;
    }

    @Override
    public void onComplete(Object responseObj, Throwable e) {
        MediaResponse object = (MediaResponse) responseObj;
        if (object != null && object.getData() != null) {
            // A null response and a response without data both go to onError with the given
            // throwable.
            ArrayList<Media> arrayList = new ArrayList<Media>();
            arrayList.add(object.getData());
            this.callback.onMediaLoaded(arrayList);
            return;
        }
        this.callback.onError(e);
    }
}
