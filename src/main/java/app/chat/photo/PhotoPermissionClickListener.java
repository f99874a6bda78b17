/*
 * Requests storage and camera permissions and, once they are granted, opens the photo picker from
 * the owner's scrollLoader with result code 3; a denial does nothing. scrollLoader exists only
 * after the owner's initPhotoGrid has run.
 */
package app.chat.photo;

import android.view.View;

import app.api.mapper.ActivityStack;
import app.base.ui.BaseActivity;
import app.support.CrashReporter;

public class PhotoPermissionClickListener implements View.OnClickListener {
	public final ChatPhotoManager owner;

	public PhotoPermissionClickListener(ChatPhotoManager owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {
		try {
			ActivityStack.instance.getCurrentActivity().requestPermission(new String[]{
							"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE",
							"android.permission.CAMERA"}, new BaseActivity.PermissionCallback() {
				@Override
				public void onGranted() {
					// Errors while opening the picker are reported instead of escaping the
					// permission callback.
					try {
						ActivityStack.instance.getCurrentActivity()
										.startActivityForResult(
														PhotoPermissionClickListener.this.owner.scrollLoader
																		.createPickerIntent(true, false, false, false),
														3);
					} catch (Throwable ex) {
						CrashReporter.instance.report(ex, true);
					}
				}

				@Override
				public void onDenied() {
				}
			});
		} catch (Throwable ex) {
			CrashReporter.instance.report(ex, true);
		}
	}
}
