/*
 * Opens the stored profile on the live broadcast screen when a view is clicked.
 */
package app.broadcast.ui;

import android.view.View;

import com.mobile.eris.activity.LiveVideoBroadcastActivity;

import app.model.ChatItem;

public class ProfileClickListener implements View.OnClickListener {
    public final BroadcastEffects owner;
    public final ChatItem profile;

    public ProfileClickListener(BroadcastEffects owner, ChatItem profile) {
        this.owner = owner;
        this.profile = profile;
    }

    @Override
    public void onClick(View v) {
        ((LiveVideoBroadcastActivity) owner.activity).screen.openProfile(profile);
    }
}
