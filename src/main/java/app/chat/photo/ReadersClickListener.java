/*
 * Click handler that shows the panel's participants in a grid inside a rounded alert dialog, in
 * reverse list order. The grid adapter and the dialog are stored on the shared DialogHolder
 * instance, which both the grid item listener and the OK button's dismiss listener receive, so a
 * later click replaces them.
 */
package app.chat.photo;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;
import com.mobile.eris.activity.ChatActivity;

import app.model.ChatItem;
import app.support.SessionManager;
import app.support.StringUtils;

import java.util.List;

public class ReadersClickListener implements View.OnClickListener {

	public final ChatPanel holder;
	
	@Override
	public void onClick(View view) {
		DialogHolder dialogHolder = DialogHolder.instance;
		ChatActivity activity = holder.activity;
		List<ChatItem> participants = holder.participants;
		if( participants != null && participants.size() > 0 ){
			LayoutInflater inflater = activity.getLayoutInflater();
			// The view parameter is reused to hold the inflated dialog layout, because the clicked
			// view is not needed after this.
			view = inflater.inflate(R.layout.group_chat_reader_grid_view, null);
			GridView gridview = (GridView)view.findViewById(R.id.group_chat_readers_grid_view);
			int size = participants.size();
			ChatItem[] images = new ChatItem[size];
			int i2 = 0;
			// fill the array in reverse order
			for(int i = size - 1; i >= 0; i--){
				images[i2] = participants.get(i);
				i2++;
			}
			SessionManager sm = SessionManager.getInstance();
			dialogHolder.adapter = new GroupReadersAdapter(sm.activity, images);
			gridview.setAdapter(dialogHolder.adapter);
			gridview.setOnItemClickListener(new DialogItemClickListener(dialogHolder, activity));

			AlertDialog.Builder   builder = new AlertDialog.Builder(activity, R.style.RoundedDialog);
			builder.setPositiveButton(StringUtils.getString(R.string.general_okay), new DismissClickListener(dialogHolder));
			builder.setView(view);
			dialogHolder.dialog = builder.create();
			// The dialog is built and stored either way, but it is shown only while the activity
			// is not finishing, since showing a dialog on a finishing activity can fail.
			if(!activity.isFinishing()) dialogHolder.dialog.show();
		}
	}

	public ReadersClickListener(ChatPanel holder) {
	    this.holder = holder;
    }

	
}
