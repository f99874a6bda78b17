/*
 * Click handler on the profile page that, depending on vipOnly, either calls ProfileMenu's
 * setBlocked for the shown user with false, or opens the block confirmation dialog between the
 * signed-in user and that user.
 */
package app.account.ui;

import android.view.View;

import app.api.mapper.AppState;
import app.notification.AppPromptDialogs;

public class ActionClickListener implements View.OnClickListener {
    public final ProfilePage holder;
    public final boolean vipOnly;

    public ActionClickListener(final ProfilePage holder, final boolean vipOnly) {
        super();

        this.holder = holder;
        this.vipOnly = vipOnly;
    }

    @Override
    public void onClick(View view) {
        if (vipOnly)
            ProfileMenu.instance.setBlocked(holder.userId, false, null);
        else
            AppPromptDialogs.instance.showBlockConfirmDialog(AppState.instance.cache.userId, holder.userId, null, null);
    }
}
