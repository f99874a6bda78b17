/*
 * Downloads a message's media from the server's fileUpload endpoint into the media directory and
 * reports the result through a DownloadCallback. After a successful write it asks the server, with
 * request key 77, to remove the media. removeMedia sends request key 75 and stores its callback,
 * which onPostExecute calls when that request returns. onPreExecute builds a URL only for key 77.
 */
package app.media;

import android.os.AsyncTask;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;

import app.network.DownloadTask;
import app.network.RequestListener;
import app.model.ServerResult;
import app.support.CrashReporter;
import app.support.AppUtils;
import app.support.SessionManager;
import app.support.StringUtils;

import java.util.Objects;

public class MediaDownloader implements RequestListener {

    public DownloadCallback callback = null;

    public interface DownloadCallback {
        void onCompleted(boolean success);
    }

    public void downloadMedia(DownloadCallback callback, final String profileId, final String msgId, final String mediaType) {
        try {
            // Example: profileId 5, msgId "abc" and mediaType "audio" give
            // <base>/fileUpload?action=mediaDownload&profileId=5&msgId=abc&mediaType=audio.
            String downloadUrl = AppUtils.getServerBaseUrl() + "/fileUpload?action=mediaDownload&profileId=" + profileId + "&msgId=" + msgId + "&mediaType=" + mediaType;
            DownloadTask.DownloadCallback downloadCallback = new DownloadTask.DownloadCallback() {
                @Override
                public void onDownloaded(byte[] data) {
                    try {
                        // Saved as <msgId>.3gp in the media directory, whatever the mediaType.
                        app.api.mapper.AppUtils.writeBytes(data, CallMediaRecorder.getMediaFile(msgId, null));

                        // The callback reports success only after the write succeeds. If writing throws,
                        // it reports failure, and the server removal request is not sent.
                        callback.onCompleted(true);

                        // ask the server to remove the downloaded media
                        try {
                            // If there is no session activity this throws into the inner catch.
                            // Success has already been reported, so only the removal request is
                            // skipped.
                            Objects.requireNonNull(SessionManager.getInstance().activity);
                            MainActivity.appManager.requestHelper.executeTask(MediaDownloader.this, 77, true, profileId, msgId, mediaType);
                        } catch (Throwable e2) {
                            CrashReporter.instance.report(e2, true);
                        }
                    } catch (Throwable e) {
                        CrashReporter.instance.report(e,true);
                        callback.onCompleted(false);
                    }
                }
            };
            // THREAD_POOL_EXECUTOR lets several downloads run in parallel instead of queuing on
            // AsyncTask's serial default.
            new DownloadTask(downloadCallback, downloadUrl).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
    }
    public void removeMedia(DownloadCallback callback, final Long profileId, final String msgId, final String mediaType, final Long fromTime, final Long toTime, final String acceptorId) {

        try {
            // Kept in a field so onPostExecute can report back. A later call overwrites it, so
            // only the most recent caller is notified.
            this.callback = callback;
            Objects.requireNonNull(SessionManager.getInstance().activity);
            // an upload (FileUploadTask): the member, the file, its type, the duration, the text and the message id
            MainActivity.appManager.requestHelper.executeUrls(this, 75, String.valueOf(profileId), msgId, mediaType, String.valueOf(toTime), acceptorId, String.valueOf(fromTime));
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
    }

    @Override
    public void onPostExecute(MainActivity activity, int requestKey, ServerResult result) {
        // Reports true whenever request 75 returns, without checking result.success. Responses to
        // request 77 are ignored.
        if (requestKey == 75) {
            if (callback != null) {
                callback.onCompleted(true);
            }
        }
    }

    @Override
    public String onPreExecute(MainActivity activity, int requestKey, Object... args) {
        String call = null;
        // Example: args ("5", "abc", "audio") give
        // <server_msg_removemedia>?profileId=5&msgId=abc&mediaType=audio.
        if (requestKey == 77) {
            StringBuilder builder = new StringBuilder();
            builder.append(StringUtils.getString(R.string.server_msg_removemedia));
            builder.append("?profileId=");
            builder.append(args[0]);
            builder.append("&msgId=");
            builder.append(args[1]);
            builder.append("&mediaType=");
            builder.append(args[2]);
            call = builder.toString();
        }
        return call;
    }
}
