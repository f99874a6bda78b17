/*
 * Downloads the bytes at one URL on a background thread and hands them to a callback on the UI
 * thread. onPreExecute shows a spinner dialog unless the current activity is a
 * LiveVideoBroadcastActivity. doInBackground reads the whole reply into memory, and onPostExecute
 * dismisses the dialog if one was shown and then calls the callback. The URL comes from the
 * constructor; the strings passed to execute are not read.
 */
package app.network;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.erra.dating.app.R;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;

import app.api.mapper.ActivityStack;
import app.base.ui.BaseActivity;
import app.support.CrashReporter;
import app.support.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public  class DownloadTask extends AsyncTask<String, Integer, byte[]> {

    public DownloadCallback callback;
    public ProgressDialog progressDialog;
    public String url;

    public DownloadTask(DownloadCallback cb, String _url) {
        this.url = _url;
        callback = cb;
    }

    protected void onPreExecute()
    {
        BaseActivity mainActivity = ActivityStack.instance.getCurrentActivity();

        if(!(mainActivity instanceof LiveVideoBroadcastActivity)) {

            // The dialog is only created here, so progressDialog stays null on the live-broadcast
            // screen, which is why onPostExecute checks it before dismissing.
            progressDialog = new ProgressDialog(mainActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);


            progressDialog.setMessage(StringUtils.getString(R.string.general_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            progressDialog.show();
        }
    }

    /**
     * Any failure yields null: read errors are printed and leave ret unset, while anything thrown
     * outside the inner block, such as a malformed URL, goes to CrashReporter.
     */
    protected byte[] doInBackground(String... string)
    {
        byte[] ret=null;

        try {
            URL fileUrl = new URL(url);

            ByteArrayOutputStream bufferBR=new ByteArrayOutputStream();
            InputStream is=null;

            try {
                byte[] bufarr = new byte[4096];
                is = fileUrl.openStream();

                int nread;
                // The loop ends when read returns 0 or -1; each pass copies at most 4096 bytes
                // into the growing buffer.
                while ((nread = is.read(bufarr)) > 0) {
                    bufferBR.write(bufarr, 0, nread);
                }

                ret = bufferBR.toByteArray();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ex) {
                    }
                }
            }

        } catch (Throwable ex) {
            CrashReporter.instance.report(ex, true);
        }

        return ret;
    }

    protected void onProgressUpdate(Integer... values)
    {
    }

    protected void onPostExecute(byte[] resources)
    {
        try {

            if(progressDialog!=null) {
                progressDialog.dismiss();
            }

            // The callback runs even after a failed download and then receives null, so
            // implementations must accept a null array.
            callback.onDownloaded(resources);
        }
        catch(Throwable e)
        {
            CrashReporter.instance.report(e, true);
        }
    }


    /**
     * Implemented by callers of DownloadTask; onDownloaded is invoked from onPostExecute, so it
     * runs on the UI thread.
     */
    public interface DownloadCallback
    {
        void onDownloaded(byte[] data);
    }
}
