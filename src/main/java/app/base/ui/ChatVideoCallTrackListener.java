/*
 * Click handler that starts a "CRV" media call through the session manager, passing null as the
 * first argument and true as the third; it does not keep the activity it is given.
 */
package app.base.ui;

import android.view.View;

import com.mobile.eris.activity.ChatActivity;

import app.support.SessionManager;

public class ChatVideoCallTrackListener implements View.OnClickListener {

    public ChatVideoCallTrackListener(ChatActivity activity) {

    }

    @Override
    public void onClick(View view) {
        SessionManager.getInstance().startMediaCall(null, "CRV", true);
    }
}
