/*
 * Opens the profile of a tapped ChatItem in a list held by a DialogHolder, then closes that
 * holder's dialog if one is set. The position is checked against the adapter's count first, so a
 * tap on an out-of-range position or on a non-ChatItem entry does nothing.
 */
package app.chat.photo;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.mobile.eris.activity.ProfileActivity;

import app.base.ui.BaseActivity;
import app.model.ChatItem;

public class DialogItemClickListener implements AdapterView.OnItemClickListener {
    public final DialogHolder parentAdapter;
    public final BaseActivity context;

    public DialogItemClickListener(DialogHolder parentAdapter, BaseActivity context) {
        this.parentAdapter = parentAdapter;
        this.context = context;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= 0 && position < parentAdapter.adapter.getCount() && parentAdapter.adapter.getItem(position) instanceof ChatItem) {
            ChatItem user = (ChatItem) parentAdapter.adapter.getItem(position);
            // The intent is built with the application context but started from the activity, so
            // no new-task flag is needed.
            Intent intent = new Intent(context.getApplicationContext(), ProfileActivity.class);
            intent.putExtra("PROFILE_ID", user.userId);
            context.startActivity(intent);

            if (parentAdapter.dialog != null)
                parentAdapter.dialog.dismiss();
        }
    }
}
