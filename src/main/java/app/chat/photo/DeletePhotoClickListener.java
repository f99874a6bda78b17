/*
 * Asks the user to confirm removing the selected photos, with the selection count in the message.
 * Yes starts request 9 through the owner, whose URL lists owner.selectedIds. Both answers then
 * clear the selection and reset the badge through updateSelectionCount. The dialog cannot be
 * cancelled, so one of the two buttons always runs.
 */
package app.chat.photo;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;

import app.api.mapper.ActivityStack;
import app.base.ui.BaseActivity;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;

public class DeletePhotoClickListener implements View.OnClickListener {
	public final ChatPhotoManager owner;
	public final ChatInputController holder;

	public DeletePhotoClickListener(ChatPhotoManager owner, ChatInputController holder) {
		this.owner = owner;
		this.holder = holder;
	}

	@Override
	public void onClick(View view) {
		BaseActivity activity = ActivityStack.instance.getCurrentActivity();
		new AlertDialog.Builder(activity, R.style.RoundedDialog)
						.setMessage(StringUtils.getString(R.string.photo_delete_msg, this.owner.selectedIds.size()))
						.setCancelable(false)
						.setPositiveButton(StringUtils.getString(R.string.general_yes),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												try {
													SessionManager.getInstance().activity.appManager.requestHelper
																	.executeTask(DeletePhotoClickListener.this.owner, 9, true);
													DeletePhotoClickListener.this.owner
																	.updateSelectionCount(DeletePhotoClickListener.this.holder, true);
												} catch (Throwable ex) {
													CrashReporter.instance.report(ex, true);
												}
											}
										})
						.setNegativeButton(StringUtils.getString(R.string.general_no),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												try {
													DeletePhotoClickListener.this.owner
																	.updateSelectionCount(DeletePhotoClickListener.this.holder, true);
												} catch (Throwable ex) {
													CrashReporter.instance.report(ex, true);
												}
											}
										}).show();
	}
}
