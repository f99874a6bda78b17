/*
 * Fetches trending Giphy media through a single shared instance and keeps the first successful
 * list for each of four media types in memory. fetchTrending answers from that cache synchronously
 * when it can. Otherwise it asks the API for up to pageSize items and caches the list when the
 * response has data. The API client is built once, with the key from the app settings.
 */
package chat.giphy;

import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.models.enums.MediaType;
import com.giphy.sdk.core.network.api.CompletionHandler;
import com.giphy.sdk.core.network.api.GPHApi;
import com.giphy.sdk.core.network.api.GPHApiClient;
import com.giphy.sdk.core.network.response.ListMediaResponse;

import app.api.mapper.AppState;
import app.network.SslCertificateManager;

import java.util.List;

public class MediaRepository {
    public static MediaRepository instance = new MediaRepository();
    public GPHApi api = new GPHApiClient(AppState.instance.settings.analyticsKey);
    public List<Media> emojis = null;
    public List<Media> gifs = null;
    public int pageSize = 100;
    public List<Media> stickers = null;
    public List<Media> texts = null;

    public void fetchTrending(final MediaType mediaType, final MediaListener mediaListener) {
        // The default socket factory is applied on every call, before the cache is checked.
        SslCertificateManager.instance.applyDefaultSocketFactory();
        // Trending results are cached per media type after the first successful load.
        if (this.gifs != null && mediaType.equals(MediaType.gif)) {
            mediaListener.onMediaLoaded(this.gifs);
            return;
        }
        if (this.stickers != null && mediaType.equals(MediaType.sticker)) {
            mediaListener.onMediaLoaded(this.stickers);
            return;
        }
        if (this.emojis != null && mediaType.equals(MediaType.emoji)) {
            mediaListener.onMediaLoaded(this.emojis);
            return;
        }
        if (this.texts != null && mediaType.equals(MediaType.text)) {
            mediaListener.onMediaLoaded(this.texts);
            return;
        }
        // Types other than gif, sticker, emoji and text always go to the network and are never
        // cached.
        this.api.trending(mediaType, this.pageSize, null, null, new CompletionHandler() {

            @Override
            public void onComplete(Object object, Throwable throwable) {
                ListMediaResponse response = (ListMediaResponse)object;
                // A null response reports the error; a response without data calls neither
                // listener method and caches nothing.
                if (response == null) {
                    mediaListener.onError(throwable);
                } else if (response.getData() != null) {
                    // The listener gets the list before it is cached, and nothing clears the
                    // cache, so later calls reuse it for the life of the instance.
                    mediaListener.onMediaLoaded(response.getData());
                    if (mediaType.equals(MediaType.gif)) {
                        MediaRepository.this.gifs = response.getData();
                    } else if (mediaType.equals(MediaType.sticker)) {
                        MediaRepository.this.stickers = response.getData();
                    } else if (mediaType.equals(MediaType.emoji)) {
                        MediaRepository.this.emojis = response.getData();
                    } else if (mediaType.equals(MediaType.text)) {
                        MediaRepository.this.texts = response.getData();
                    }
                }
            }

        });
    }
}
