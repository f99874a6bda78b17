/*
 * Opens the chat screen for the profile being viewed, handing the person over through the session
 * cache rather than through intent extras.
 */
package app.account.ui;

import android.content.Intent;
import android.view.View;

import com.mobile.eris.activity.ChatActivity;

import app.support.SessionManager;

/**
 * Open chat page from profile page
 */
public class ChatOpenListener implements View.OnClickListener {
    public final ProfilePage holder;

    public ChatOpenListener(final ProfilePage holder) {
        super();

        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(SessionManager.getInstance().activity, ChatActivity.class);
        // The person is cached under PERSON before startActivity, so it is in place when the chat
        // screen is launched.
        SessionManager.getInstance().cache.put("PERSON", holder.profile);
        holder.activity.startActivity(intent);
    }
}
