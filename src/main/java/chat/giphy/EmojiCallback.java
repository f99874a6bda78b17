/*
 * Receives trending emoji for the panel: loaded media go to showResults, which also hides the
 * progress bar, while an error only hides the progress bar.
 */
package chat.giphy;

import com.giphy.sdk.core.models.Media;

import java.util.List;

public class EmojiCallback implements MediaListener {

    public final GiphyPanel panel;

    public EmojiCallback(GiphyPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onMediaLoaded(List<Media> mediaList) {
        panel.showResults(mediaList);
    }

    @Override
    public void onError(Throwable throwable) {
        panel.host.hideProgressBar();
    }
}
