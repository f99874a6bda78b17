/*
 * Starts API requests and file uploads on AsyncTask's shared thread pool and passes results back
 * to listeners. executeTask drops a request when the server has disabled the app, or when a
 * session is required but no user is cached, in which case it also reloads the main activity.
 * Otherwise the listener's onPreExecute runs first and its returned tag is passed to
 * ApiRequestTask.
 */
package app.network;

import android.os.AsyncTask;

import com.mobile.eris.activity.MainActivity;

import app.api.mapper.AppState;
import app.image.ImageLoader;
import app.model.ServerResult;
import app.support.SessionManager;

import pl.droidsonroids.gif.GifImageView;

import java.security.KeyManagementException;
import java.util.HashMap;
import java.util.Map;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class RequestHelper {

    public ImageLoader gifLoader = new ImageLoader();
    /**
     * Images in use by URL, kept referenced while they load; an entry set to null marks that URL's
     * image as changed.
     */
    public Map<String, Object> cache = new HashMap<>();
    /** False once the server has disabled this app's use (reply code 1009); no request is sent then. */
    public boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public MainActivity getMainActivity() {
        return SessionManager.getInstance().activity;
    }

    /**
     * listener must not be null, since onPreExecute is called on it directly; interrupt and args
     * go unchanged to ApiRequestTask.
     */
    public void executeTask(final RequestListener listener, final int requestCode, boolean interrupt, final Object... args) {
        boolean result = enabled;

        if (requiresSession(requestCode) && AppState.instance.cache == null) {
            if (getMainActivity() != null) {
                getMainActivity().reload();
            }
            result = false;
        }

        if (!result) {
            return;
        }

        AsyncTask<Object, String, ServerResult> worker = new ApiRequestTask(this, requestCode, listener, interrupt, args);
        String progressTag = listener.onPreExecute(getMainActivity(), requestCode, args);
        worker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, progressTag);
    }

    public void deliverResult(RequestListener listener, int requestCode, ServerResult result)
            throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, JSONException {

        listener.onPostExecute(getMainActivity(), requestCode, result);
    }

    public void loadGif(String fileName, GifImageView view, String... args) {
        gifLoader.loadGif(fileName, view, null, args);
    }

    /**
     * Seven request codes, 1, 5, 6, 14, 52, 54 and 109, may run without a cached user; every other
     * code needs one.
     */
    public boolean requiresSession(int requestCode) {

        return requestCode != 1
                && requestCode != 5
                && requestCode != 14
                && requestCode != 52
                && requestCode != 54
                && requestCode != 6
                && requestCode != 109;
    }

    /**
     * The file names become the task's execute parameters; no enabled or session check is made on
     * this path.
     */
    public void executeUrls(final RequestListener listener, final int requestCode, String... fileName){
        AsyncTask worker = new FileUploadTask(this, requestCode, listener);
        worker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileName);
    }

    public interface Callback {
        void onResult(Object... args);
    }

}
