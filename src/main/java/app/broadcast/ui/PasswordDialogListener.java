/*
 * Checks the password typed into a private broadcast's dialog. The text is encrypted with
 * DesCipher using AppSettings.tag and compared with the selected member's label. On a match, the
 * broadcast is recorded as joined in the shared joinedIds list, a join is requested, the plain
 * password is saved in preferences under "PSVPP_" plus the broadcast id, and the dialog is
 * dismissed. A mismatch shows a wrong-password toast instead.
 */
package app.broadcast.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;

import app.config.AppSettings;
import app.support.CrashReporter;
import app.support.DesCipher;
import app.support.StringUtils;

public class PasswordDialogListener implements DialogInterface.OnClickListener {
	
	public final BroadcastListFragment presenter;
	public final EditText passwordField;
	public final Long broadcastId;
	public final MainActivity activity;
	
	public PasswordDialogListener(BroadcastListFragment scope, EditText passwordField, Long broadcastId, MainActivity activity) {
		this.presenter = scope;
		this.passwordField = passwordField;
		this.broadcastId = broadcastId;
		this.activity = activity;
		
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			String password = this.passwordField.getText() == null ? null : this.passwordField.getText().toString();
			
			// Blank input, no selected member, or a member with a blank label makes the click do
			// nothing.
			if(StringUtils.isBlank(password) || this.presenter.selectedMember == null || StringUtils.isBlank(this.presenter.selectedMember.label))
				return;
			
			String encPassword = DesCipher.encrypt(password, AppSettings.tag);
			
			if(encPassword.equals(this.presenter.selectedMember.label)) {
				
				
				// The contains check adds each startTime at most once.
				if(!BroadcastListFragment.joinedIds.contains(this.presenter.selectedMember.startTime))
					BroadcastListFragment.joinedIds.add(this.presenter.selectedMember.startTime);
				
				// The fetched member's startTime is added too, but only when its endTime equals
				// the selected member's.
				if(this.presenter.fetchedMember != null && this.presenter.selectedMember.endTime.equals(this.presenter.fetchedMember.endTime))
					if(!BroadcastListFragment.joinedIds.contains(this.presenter.fetchedMember.startTime))
						BroadcastListFragment.joinedIds.add(this.presenter.fetchedMember.startTime);
				
				presenter.requestJoin(broadcastId);
				
				activity.appManager.preferences.save("PSVPP_" + broadcastId, password);
				
				
				dialog.dismiss();
				
			}else {					
				activity.showToast(StringUtils.getString(R.string.broadcast_private_wrongpassword));
			}
		}catch (Exception e) {
			CrashReporter.report(e, true);
		}
	}
}
