/*
 * Handles the chat action button by its tag: "send" sends the text of the host's messageInput, and
 * "emoticon" opens the emoticon panel, whose picks are sent as chat messages through a callback
 * kept on the host. Any other tag does nothing, and errors are reported rather than thrown.
 */
package app.broadcast.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.erra.dating.app.R;

import app.chat.photo.EmoticonPanel;
import app.api.mapper.ResultCallback;
import app.support.CrashReporter;

public class ChatActionClickListener implements View.OnClickListener {
    public final BroadcastScreen host;
    public final ImageView actionButton;
    public final ImageView emoticonView;
    public final TextView inputField;

    public ChatActionClickListener(BroadcastScreen host, ImageView actionButton, ImageView emoticonView, TextView inputField) {
        this.host = host;
        this.actionButton = actionButton;
        this.emoticonView = emoticonView;
        this.inputField = inputField;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        try {
            // The text comes from host.messageInput, not from inputField.
            if ("send".equals(this.actionButton.getTag())) {
                BroadcastScreen broadcastScreen = this.host;
                broadcastScreen.sendChatMessage(String.valueOf(broadcastScreen.messageInput.getText()), false);
            } else if ("emoticon".equals(this.actionButton.getTag())) {
                BroadcastScreen broadcastScreen2 = this.host;
                // Built once and kept on the host, so later clicks reuse it; only the first result
                // is sent, and failures are ignored.
                if (broadcastScreen2.emoticonCallback == null) {
                    broadcastScreen2.emoticonCallback = new ResultCallback() {
                        @Override
                        public void onSuccesfull(Object... results) {
                            try {
                                if (results != null && results.length > 0) {
                                    ChatActionClickListener.this.host.sendChatMessage(String.valueOf(results[0]), false);
                                }
                            } catch (Exception e) {
                                CrashReporter.instance.report(e, true);
                            }
                        }

                        @Override
                        public void onFailed(Object... results) {
                        }
                    };
                }
                broadcastScreen2.updateEmoticonButton(this.emoticonView, true, broadcastScreen2.emoticonPanel);
                // Shows the keyboard icon while the emoticon panel is up.
                this.actionButton.setImageDrawable(this.host.activity.getResources().getDrawable(R.drawable.icon_keyboard));
                EmoticonPanel emoticonPanel = this.host.getEmoticonPanel();
                BroadcastScreen broadcastScreen3 = this.host;
                // inputField must be an EditText; a failing cast is caught and reported below.
                emoticonPanel.showEmoticonPanel(broadcastScreen3.activity, (EditText) this.inputField, broadcastScreen3.emoticonLayout, broadcastScreen3.emoticonCallback);
                // The emoticon panel replaces whatever panel was open, so the host flag is
                // cleared.
                if (this.host.isPanelOpen()) {
                    this.host.panelOpen = false;
                }
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }
}
