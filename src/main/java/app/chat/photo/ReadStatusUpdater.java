/*
 * Runnable that sets bio to "R" on every adapter item, then refreshes the list once; a null item
 * array leaves everything untouched.
 */
package app.chat.photo;

import app.model.Account;

public class ReadStatusUpdater implements Runnable {
	public final ChatPanel adapter;
	public ReadStatusUpdater(ChatPanel adapter) {
		this.adapter = adapter;
	}

	@Override
	public void run() {
		Object[] accounts = adapter.adapter.items;
		if(accounts != null){
			for(Object o:accounts){
				Account account = (Account)o;
				account.bio = "R";
			}
			adapter.adapter.notifyDataSetChanged();
		}
	}
}
