/*
 * Background loop that moves chat messages from the screen's pendingMessages into the chat list.
 * It pops at most one item per pass, adds it to the adapter and refreshes the list on the UI
 * thread, then sleeps one second, so five queued messages take about five seconds to appear.
 */
package app.broadcast.ui;

import app.api.mapper.AdAwareBaseAdapter;
import app.model.ChatItem;
import app.support.CrashReporter;

public class QueueDrainer implements Runnable {
	
	public final BroadcastScreen owner;
	
	public QueueDrainer(BroadcastScreen scope) {
		this.owner = scope;
	}
	
	@Override
	public void run() {

		// The loop continues while workerRunning is true and workerThread is not interrupted.
		while (this.owner.workerRunning && !this.owner.workerThread.isInterrupted()) {
			try {

				if(!this.owner.pendingMessages.isEmpty()) {
					
					final ChatItem item = this.owner.pendingMessages.pop();
					
					if(item != null) {
						
						
						this.owner.activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								
								try {
									
									BroadcastScreen screen = QueueDrainer.this.owner;
									AdAwareBaseAdapter adapter = screen.chatAdapter;
									if(adapter != null) {
										adapter.addItems(new Object[]{item}, true);
										screen.refreshChatList();
									}
									
								}catch (Exception e) {
									
									CrashReporter.report(e, false);
								}
								
							}
						});
						
					}
					
				}
				
				// An interrupt during sleep is caught and reported. Catching it clears the
				// interrupt flag, so the loop then ends only when workerRunning is false.
				if (!this.owner.workerThread.isInterrupted()) Thread.sleep(1000);
			} catch (Exception ex) {
				CrashReporter.report(ex, false);
			}
		}
	}
}
