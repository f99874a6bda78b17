/*
 * When a share image has loaded, writes it to a media file named from the current user's token. It
 * then hands the file path and the share text to the social share helper. The progress spinner is
 * hidden in every case.
 */
package app.broadcast.ui;

import android.content.Intent;
import android.graphics.Bitmap;

import com.mobile.eris.custom.ImageViewObserver;
import com.mobile.eris.social.SocialNetwork;

import java.io.File;
import java.io.FileOutputStream;

import app.media.CallMediaRecorder;
import app.support.CrashReporter;

public class ShareImageObserver implements ImageViewObserver.ImageCallback
{
	public final BroadcastScreen owner;
	public final String shareText;

	public ShareImageObserver(BroadcastScreen owner, String shareContent)
	{
		this.owner = owner;
		this.shareText = shareContent;
	}

	@Override
	public void onImageLoaded(Bitmap resource)
	{
		try
		{
			// A null bitmap skips the writing and sharing, but the finally block still hides the
			// spinner.
			if (resource != null)
			{
				File file = CallMediaRecorder.getMediaFile(String.valueOf(owner.currentUser.owner.token), ".jpg");

				if (!file.exists()) {
					file.createNewFile();
				}

				// try-with-resources closes the stream even when compress or flush throws.
				try (FileOutputStream ostream = new FileOutputStream(file))
				{
					resource.compress(Bitmap.CompressFormat.PNG, 100, ostream);
					ostream.flush();
				}

				// The file path and the share text are joined with | into one value for the share
				// helper.
				SocialNetwork.getInstance().shareContent(owner.activity, null, Intent.EXTRA_STREAM, file.getAbsolutePath() + "|" + shareText, "image/*");
			}
		}
		catch(Exception ex)
		{
			CrashReporter.instance.report(ex, true);
		}
		finally
		{
			owner.activity.showPopupProgressSpinner(Boolean.FALSE, false);
		}
	}
}
