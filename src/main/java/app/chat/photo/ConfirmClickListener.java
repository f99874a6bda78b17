/*
 * On click, rebuilds the chat flags through the owning ChatTranslator, stores them on its chat
 * data and applies them; any thrown error goes to the crash reporter.
 */
package app.chat.photo;

import android.view.View;

import app.model.ChatFlags;
import app.support.CrashReporter;

public class ConfirmClickListener implements View.OnClickListener {

	public final ChatTranslator owner;
	public ConfirmClickListener(ChatTranslator holder) {
	    this.owner = holder;
    }
	
	@Override
	public void onClick(View view) {
		try{
			ChatFlags flags = owner.ensureSettings(true, true);
			owner.chat.chatData.settings = flags;
			owner.applySettings();
		}catch(Throwable t){
			CrashReporter.instance.report(t, true);
		}
	}
}
