/*
 * Runnable that finds the first adapter item whose lastLogin text equals messageId, sets its bio
 * to "D" and refreshes the list once.
 */
package app.chat.photo;

import app.model.Account;

public class DeliveredStatusUpdater implements Runnable {

	public final ChatPanel adapter;
	public final String messageId;
	public DeliveredStatusUpdater(ChatPanel adapter, String messageId2) {
		this.adapter = adapter;
		this.messageId = messageId2;
	}

	@Override
	public void run() {
		Object[] accounts = adapter.adapter.items;
		if(accounts != null){
			for(Object o:accounts){
				Account account = (Account)o;
				// Items with a null lastLogin are skipped instead of compared.
				if(account.lastLogin != null && account.lastLogin.toString().equals(messageId)){
					account.bio = "D";
					adapter.adapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}
}
