/*
 * Uploads one or more files in the background through FileUploader and hands the parsed reply to a
 * RequestListener. onPreExecute posts a spinner dialog onto the current activity's UI thread;
 * doInBackground reads string parameters, uploads according to the request code and adds the
 * collected fileIds to the reply; onPostExecute passes the result, which may be null, to the
 * listener and closes the dialog.
 */
package app.network;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.erra.dating.app.R;

import app.api.mapper.ActivityStack;
import app.base.ui.BaseActivity;
import app.model.ServerResult;
import app.support.CrashReporter;
import app.support.FileUploader;
import app.support.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadTask extends AsyncTask {
    /**
     * Created inside a posted Runnable, so it can still be null when onPostExecute checks it.
     */
    public ProgressDialog progressDialog;
    public RequestHelper activityHost = null;

    public int requestCode;
    public RequestListener responseHandler;

    public FileUploadTask(RequestHelper activityHost, int requestCode, RequestListener responseHandler) {
        this.activityHost = activityHost;
        this.requestCode = requestCode;
        this.responseHandler = responseHandler;
    }

    @Override
    public void onPreExecute() {
        final BaseActivity activity = ActivityStack.instance.getCurrentActivity();
        // here is the location to add you progress bar
        activity.runOnUiThread(new Runnable() {
            public void run() {
                progressDialog = new ProgressDialog(activity, R.style.RoundedDialog);
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(true);
                progressDialog.setMessage(StringUtils.getString(R.string.general_wait));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
            }
        });
    }

    /**
     * Requires successful and msg in the reply, else JSONException; a null reply gives a result
     * with no response, which makes the fileIds step skip.
     */
    public ServerResult parseResponse(JSONObject jObject) throws JSONException {
        ServerResult result = new ServerResult();
        if (jObject != null) {
            result.success = jObject.getBoolean("successful");
            result.message = jObject.getString("msg");
            result.response = jObject;
        }
        return result;
    }

    @Override
    public void onProgressUpdate(Object[] params) {
        Integer[] param = (Integer[]) params;
        // here is location to update your progressbar
    }

    @Override
    public Object doInBackground(Object[] params) {
        ServerResult result = null;
        try {
            // Expected order: file reference, "|"-separated file list, member id, then optional
            // duration, text and id; missing or empty text becomes "" and a missing or empty id
            // becomes null. A failed cast or upload error is reported and yields null.
            String[] prms = (String[]) params;
            String fRef = prms[0];
            String fileList = prms[1];
            String membId = prms[2];
            String duration = prms.length >= 4 ? prms[3] : null;
            String txt = prms.length >= 5 && !StringUtils.isEmpty(prms[4]) ? prms[4] : "";
            String iqId = prms.length >= 6 && !StringUtils.isEmpty(prms[5]) ? prms[5] : null;
            StringBuilder fileIds = new StringBuilder();
            // Request code 7 uploads every listed file whose size is positive; result keeps only
            // the last reply, while each returned fileId is collected with a trailing "|", so ids
            // 12 and 34 give "12|34|". Codes other than 7 and 75 upload nothing and return null.
            if (7 == requestCode) {
                String[] images = fileList.split("\\|");
                for (String img : images) {
                    FileUploader fileUploader = new FileUploader(this, activityHost.getMainActivity(), img, membId, null, null, iqId);
                    if (fileUploader.fileSize > 0) {
                        result = parseResponse(fileUploader.upload(fRef));
                        if (result.success && !result.response.getJSONObject("data").isNull("fileId"))
                            fileIds.append(result.response.getJSONObject("data").getLong("fileId") + "|");
                    }
                }
            } else if (75 == requestCode) {
                // Request code 75 uploads only the first entry of the list, passing the duration,
                // text and id to FileUploader.
                String[] arr = fileList.split("\\|");
                FileUploader fileUploader = new FileUploader(this, activityHost.getMainActivity(), arr[0], membId, duration, txt, iqId);
                if (fileUploader.fileSize > 0) {
                    result = parseResponse(fileUploader.upload(fRef));
                }
            }
            if (result != null && result.response != null) {
                result.response.put("fileIds", fileIds);
            }
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
            result = null;
        }

        return result;
    }

    @Override
    public void onPostExecute(Object object) {
        ServerResult result = (ServerResult) object;
        try {
            responseHandler.onPostExecute(activityHost.getMainActivity(), requestCode, result);
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }

    }
}
