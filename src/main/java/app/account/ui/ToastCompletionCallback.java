/*
 * Download callback that shows a success toast on the dialog's activity when a download succeeds;
 * a failed result shows nothing.
 */
package app.account.ui;

import com.erra.dating.app.R;

import app.media.MediaDownloader;
import app.support.StringUtils;

public class ToastCompletionCallback implements MediaDownloader.DownloadCallback {
	public final AbuseReportDialog host;

	public ToastCompletionCallback(AbuseReportDialog dialog) {
		this.host = dialog;
	}

	@Override
	public void onCompleted(boolean result) {
		if (result) {
			host.activity.showToast(StringUtils.getString(R.string.general_successful));
		}
	}
}
