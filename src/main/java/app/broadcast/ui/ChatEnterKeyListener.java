/*
 * Sends the chat input when the Enter key is pressed.
 */
package app.broadcast.ui;

import android.view.KeyEvent;
import android.view.View;

public class ChatEnterKeyListener implements View.OnKeyListener {
    public final BroadcastScreen host;

    public ChatEnterKeyListener(BroadcastScreen host) {
        this.host = host;
    }

    @Override // android.view.View.OnKeyListener
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Acts only on ACTION_DOWN (0) with KEYCODE_ENTER (66) and consumes it; key-up and other
        // keys pass through.
        if (event.getAction() != 0 || keyCode != 66) {
            return false;
        }
        BroadcastScreen broadcastScreen = this.host;
        broadcastScreen.sendChatMessage(String.valueOf(broadcastScreen.messageInput.getText()), false);
        return true;
    }
}
