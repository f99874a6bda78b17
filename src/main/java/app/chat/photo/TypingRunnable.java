/*
 * Updates the conversation row of one user, found through the adapter's holderTimes map. With no
 * text it shows a typing hint for ten seconds and then restores the previous text. With text it
 * sets the item's name, bumps its balance and refreshes the adapter.
 */
package app.chat.photo;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.erra.dating.app.R;

import java.util.Map;

import app.support.CrashReporter;
import app.support.StringUtils;

public class TypingRunnable implements Runnable {
	public final ConversationGridAdapter owner;
	public final String text;
	public final Long userId;

	public TypingRunnable(ConversationGridAdapter conversationGridAdapter,
			Long userId, String text) {
		owner = conversationGridAdapter;
		this.userId = userId;
		this.text = text;
	}

	@Override
	public void run() {
		try{
			ConversationGridAdapter.MessageViewHolder holder = null;
			
			// If several holders map to userId, the last one iterated wins; if none does, nothing
			// happens.
			for(Map.Entry<ConversationGridAdapter.MessageViewHolder, Long> e : owner.holderTimes.entrySet()){
				if(e.getValue()!=null){
					if(e.getValue().equals(userId))
						holder = e.getKey();
				}
			}
			if(holder == null)
				return;
			
			if (text == null) {
				final TextView contentView = holder.contentView;
				
				// keep the current text so it can be restored after the typing hint
				if(!StringUtils.getString(R.string.chat_msg_typing).equals(contentView.getText()))
					contentView.setTag(contentView.getText());
				
				contentView.setText(StringUtils.getString(R.string.chat_msg_typing));
				
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if(contentView.getTag()!=null)
							contentView.setText(String.valueOf(contentView.getTag()));
					}
				}, 10000L);
				
			} else {
				if ((holder.item) != null) {
					holder.item.displayName = text; 
					// A null balance becomes 1; otherwise it grows by one.
					holder.item.balance = holder.item.getBalance()==null?1L:holder.item.getBalance()+1;
					// Clearing the tag stops a pending ten-second restore, which acts only on a
					// non-null tag, from overwriting the new content.
					holder.contentView.setTag(null);
					owner.notifyDataSetChanged();	
					
				}
			}
		}catch(Exception ex){
			CrashReporter.report(ex, true);
		}
	}
}
