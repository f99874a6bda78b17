/*
 * Runs one API call in the background and turns the JSON reply into a ServerResult. doInBackground
 * passes the URL to fetchResponse, which checks connectivity, may show the progress bar, completes
 * relative URLs and maps the reply's fields. onPostExecute attaches the constructor's extra
 * arguments to the result, passes it to the RequestHelper and then to ResponseHandler, and hides
 * the progress bar. Exceptions are reported to CrashReporter and leave a null result, which skips
 * delivery.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.erra.dating.app.R;

import app.api.mapper.ActivityStack;
import app.api.mapper.ApiMapper;
import app.api.mapper.AppState;
import app.model.ServerResult;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequestTask extends AsyncTask<Object, String, ServerResult> {
    public int requestCode;
    public boolean showProgress;
    public RequestHelper callback = null;
    public RequestListener responseHandler;
    /**
     * Extra values passed back on the result through setParams; they do not shape the request.
     */
    public Object[] args;

    public ApiRequestTask(RequestHelper callback, int requestCode, RequestListener responseHandler, boolean showProgress, Object... args) {
        this.callback = callback;
        this.responseHandler = responseHandler;
        this.requestCode = requestCode;
        this.showProgress = showProgress;
        this.args = args;
    }

    @Override
    public void onPreExecute() {
    }

    /**
     * Returns the URL unchanged while AppState has no cache; otherwise the user query is joined
     * with "&" if a "?" is already present, else with "?", so "/a" becomes "/a?" plus the query
     * and "/a?x=1" becomes "/a?x=1&" plus the query.
     */
    public final String appendSessionParam(String urlString) {
        if (AppState.instance.cache == null)
            return urlString;

        String formatter = urlString.indexOf("?") != -1 ? "&" : "?";
        return urlString + formatter + ResponseHandler.instance.buildUserQuery();
    }

    @Override
    public ServerResult doInBackground(Object... params) {
        try {
            // The URL must be the first execute argument; a JSONException from fetchResponse is
            // caught here, so the task yields null.
            return fetchResponse((String) params[0]);
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }

        return null;
    }

    public ServerResult fetchResponse(String urlString) throws JSONException {
        boolean isLocal = false;
        ConnectivityManager connMgr = (ConnectivityManager) SessionManager.getInstance().activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (isConnected) {
            if (urlString != null) {
                if (showProgress && urlString.indexOf("/rest/counter/allcounts") == -1)
                    ActivityStack.instance.getCurrentActivity().showProgressBar();
                // A URL without an http prefix is treated as a server path: the session query is
                // added first when the callback says this request code needs it, then the base URL
                // is prefixed and isLocal is passed to HttpClient as true.
                if (!urlString.startsWith("http")) {
                    if (callback.requiresSession(requestCode))
                        urlString = appendSessionParam(urlString);
                    urlString = AppUtils.getServerBaseUrl() + urlString;
                    isLocal = true;
                }
                JSONObject jObject = new HttpClient().fetchJson(urlString, isLocal);
                ServerResult result = new ServerResult();
                if (jObject != null) {
                    // A reply with non-null externalData counts as success without reading state;
                    // any other reply must hold state and successful or a JSONException is thrown,
                    // while msg, msgId and sessionId are optional.
                    if (!jObject.isNull("externalData")) {
                        result.success = true;
                    } else {
                        ApiMapper.updateCurrentUser(jObject.getJSONObject("state"));
                        result.success = jObject.getBoolean("successful");
                        if (!jObject.isNull("msg"))
                            result.message = jObject.getString("msg");
                        if (!jObject.isNull("msgId"))
                            result.code = jObject.getInt("msgId");
                        if (!jObject.isNull("sessionId"))
                            AppState.instance.label = jObject.getString("sessionId");
                    }
                    result.response = jObject;
                }
                return result;
            }
        } else {
            // Offline, the snackbar is skipped while the main activity is paused, and null is
            // returned so onPostExecute delivers nothing.
            if (!callback.getMainActivity().isPaused())
                callback.getMainActivity().showSnackBar(StringUtils.getString(R.string.app_no_internet));
        }
        return null;
    }

    @Override
    public void onPostExecute(ServerResult result) {
        try {
            if (result != null) {
                result.setParams(args);
                callback.deliverResult(responseHandler, requestCode, result);
                ResponseHandler.instance.handleServerResponse(callback.getMainActivity(), result, requestCode);
            }
            ActivityStack.instance.getCurrentActivity().hideProgressBar();
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
    }

}
