/*
 * Applies the avatar the user tapped in the avatar dialog. The tapped view's tag, which loadAvatar
 * sets to a number from 1 to 20, becomes the profile id in the cache and is sent as the person's
 * avatarId. The dialog then closes, and both the small avatar preview and the profile image are
 * reloaded.
 */
package app.account.ui;

import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.mobile.eris.profile.UpdateUserFragment;

import app.api.mapper.AppState;
import app.support.CrashReporter;
import app.support.SessionManager;

public class AvatarPickListener implements View.OnClickListener {
    public final ImageView avatarView;
    public final AlertDialog dialog;
    public final ImageView avatarTarget;

    public AvatarPickListener(UserPhotosFragment host, ImageView imageView, AlertDialog ad, ImageView avatarImage) {
        this.avatarView = imageView;
        this.dialog= ad;
        this.avatarTarget = avatarImage;
    }

    @Override
    public void onClick(View view) {
        try {

            String avatarId = String.valueOf(avatarView.getTag());
            // A tag that is not a whole number throws here, before any update is made, and is only
            // reported.
            AppState.getInstance().cache.profileId = Long.parseLong(avatarId);
            UpdateUserFragment.getInstance().updateUserDataExternally("person", "avatarId", avatarId);
            this.dialog.dismiss();
            SessionManager.getInstance().activity.appManager.requestHelper.gifLoader.loadPersonImage(AppState.getInstance().cache, "smallImage=true", avatarTarget, "loadAsBitmap");
            SessionManager.getInstance().activity.loadProfileImage(true);
        } catch (Exception e) {
            CrashReporter.getInstance().report(e, true);
        }
    }
}
