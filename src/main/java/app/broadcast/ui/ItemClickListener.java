/*
 * Opens the profile of a tapped chat row, reading the ChatItem from the presenter's chat adapter
 * at that position.
 */
package app.broadcast.ui;

import android.view.View;
import android.widget.AdapterView;

import app.model.ChatItem;

public class ItemClickListener implements AdapterView.OnItemClickListener {
	
	public final BroadcastScreen presenter;
	
	public ItemClickListener(BroadcastScreen presenter) {
		this.presenter = presenter;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Position 0 is skipped, so the first row never opens a profile.
		if (position>0) {
			ChatItem item = (ChatItem) presenter.chatAdapter.getItem(position);
			presenter.openProfile(item);

		}
		
	}
}
