/*
 * Opens a chat with the person in a tapped call-history row. The row's Filter holds the other
 * user's id in maxAge, the same field CallsAdapter and CallsPanel.recordCall use for it. A tap on
 * the current user's own entry, or on an item that is not a Filter, does nothing.
 */
package app.chat.photo;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.mobile.eris.activity.ChatActivity;
import com.mobile.eris.activity.MainActivity;

import app.model.Filter;
import app.support.AppUtils;

public class ChatItemClickListener implements AdapterView.OnItemClickListener {
    public final CallsPanel callsPanel;
    public final MainActivity activity;

    public ChatItemClickListener(CallsPanel callsPanel, MainActivity activity) {
        this.callsPanel = callsPanel;
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (callsPanel.adapter.getItem(position) instanceof Filter) {
            Filter call = (Filter) callsPanel.adapter.getItem(position);

            if (!AppUtils.isCurrentUser(call.maxAge)) {
                Intent intent = new Intent(activity, ChatActivity.class);
                intent.putExtra("PROFILE_ID", call.maxAge);
                intent.putExtra("SOURCE", "NOTIFIER");
                activity.startActivity(intent);
            }
        }
    }
}
