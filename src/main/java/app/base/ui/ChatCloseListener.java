/*
 * Click handler that closes the chat screen by finishing its activity; this handler saves nothing
 * before doing so.
 */
package app.base.ui;

import android.view.View;

import com.mobile.eris.activity.ChatActivity;

public class ChatCloseListener implements View.OnClickListener {
    public final ChatActivity activity;

    public ChatCloseListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
