/*
 * Runs one search for the panel's query on the UI thread, posted by SearchTextWatcher once typing
 * pauses. It cancels the debounce timer, reads the query text and the current mediaType, and calls
 * the repository's search API with its page size. The listener it wraps passes results to
 * showResults, or hides the progress bar on error.
 */
package chat.giphy;

import android.widget.EditText;

import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.models.enums.MediaType;
import com.giphy.sdk.core.models.enums.RatingType;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;

import app.api.mapper.ActivityStack;
import app.network.SslCertificateManager;
import app.support.CrashReporter;

import java.util.List;

public class GifSearchTask implements Runnable {

    public final GiphyPanel panel;
    public final EditText searchText;

    public GifSearchTask(GiphyPanel panel, EditText searchText) {
        this.panel = panel;
        this.searchText = searchText;

    }

    @Override
    public void run() {
        if (panel.searchTimer != null) {
            panel.searchTimer.cancel();
        }
        MediaRepository repository = MediaRepository.instance;
        String query = String.valueOf(searchText.getText());
        // This is null after the history button was chosen, since that handler clears mediaType.
        MediaType mediaType = panel.mediaType;
        // 'L' on a live broadcast screen and 'C' otherwise, the same keys GiphyPanel uses for its
        // history cache.
        String source = ActivityStack.instance.getCurrentActivity() instanceof LiveVideoBroadcastActivity ? "L" : "C";
        MediaListener listener = new MediaListener() {
            @Override
            public void onMediaLoaded(List<Media> mediaList) {
                try {
                    panel.showResults(mediaList);
                }
                catch (Exception ex) {
                    CrashReporter.instance.report(ex, true);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                panel.host.hideProgressBar();
            }
        };
        SslCertificateManager.instance.applyDefaultSocketFactory();
        // searches started from a live broadcast are limited to PG rated media
        RatingType rating = "L".equals(source) ? RatingType.pg : null;
        repository.api.search(query, mediaType, repository.pageSize, null, rating, null, new SearchResponseHandler(repository, listener));
    }
}
