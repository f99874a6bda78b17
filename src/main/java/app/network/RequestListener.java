/*
 * Callback pair for one request: executeTask calls onPreExecute synchronously before starting the
 * task and passes its returned tag on, and onPostExecute receives the server result.
 */
package app.network;

import com.mobile.eris.activity.MainActivity;

import app.model.ServerResult;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public  interface RequestListener {

    String onPreExecute(final MainActivity mainActivity, int actionId, Object... args);

    void onPostExecute(final MainActivity mainActivity, int actionId, ServerResult resources) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, JSONException;
}
