/*
 * Dialog button handler that routes the user by the cached photo list. With no cached photos, it
 * asks the shared AppPromptDialogs instance, not the holder, to show the profile-photo dialog.
 * Otherwise it opens the photo validator screen from the given activity. In both cases the
 * holder's spare dialog is dismissed afterwards.
 */
package app.notification;

import android.content.DialogInterface;
import android.content.Intent;

import app.api.mapper.AppState;
import app.base.ui.BaseActivity;
import app.model.MessageRecord;

import com.mobile.eris.activity.PhotoValidatorActivity;

/**
 * Class : PhotoValidatorClickListener.
 */
public class PhotoValidatorClickListener implements DialogInterface.OnClickListener {
    public final AppPromptDialogs holder;
    public final BaseActivity activity;

    public PhotoValidatorClickListener(AppPromptDialogs holder, BaseActivity activity) {
        this.holder = holder;
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        MessageRecord[] messageRecords = AppState.instance.cache.photoList;
        if (messageRecords == null || messageRecords.length == 0) {
            AppPromptDialogs.instance.showProfilePhotoDialog();
        } else {
            Intent intent = new Intent(activity, PhotoValidatorActivity.class);
            activity.startActivity(intent);
        }
        holder.spareDialog.dismiss();
    }
}
