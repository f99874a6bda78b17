/*
 * Opens the profile of the chat item it was built with when the view is clicked, through the
 * screen of the owning live video broadcast activity.
 */
package app.broadcast.ui;

import android.view.View;

import com.mobile.eris.activity.LiveVideoBroadcastActivity;

import app.model.ChatItem;

public class LiveVideoClickListener implements View.OnClickListener {
    public final BroadcastEffects owner;
    public final ChatItem item;

    /**
     * {@inheritDoc}
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View v) {
        // The owner's activity must be a LiveVideoBroadcastActivity, or this cast throws
        // ClassCastException.
        LiveVideoBroadcastActivity viewstreaminaview = (LiveVideoBroadcastActivity) owner.activity;
        viewstreaminaview.screen.openProfile(this.item);
    }

    public LiveVideoClickListener(BroadcastEffects effects, ChatItem item) {
        this.owner = effects;
        this.item = item;
    }
}
