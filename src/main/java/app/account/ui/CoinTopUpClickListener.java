/*
 * Asks the user to confirm a coin top-up for another profile and, on Yes, opens TopUpCoinsActivity
 * with that profile's user id and the stored name, then closes the host's dialog if one is open.
 * No just dismisses the prompt. Exceptions from building the prompt or from the Yes action go to
 * CrashReporter.
 */
package app.account.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;
import com.mobile.eris.activity.TopUpCoinsActivity;

import app.support.CrashReporter;
import app.support.StringUtils;

public class CoinTopUpClickListener implements View.OnClickListener {
	
	public final ProfilePage host;
	
	public final String name;

	public CoinTopUpClickListener(ProfilePage host, String name) {
		this.host = host;
		this.name = name;
	}

	@Override
	public void onClick(View view) {
		try {
			final AlertDialog.Builder builder = new AlertDialog.Builder(host.activity, R.style.RoundedDialog);
			
			builder.setPositiveButton(StringUtils.getString(R.string.general_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						Intent intent = new Intent(host.activity.getApplicationContext(), TopUpCoinsActivity.class);
						intent.putExtra("PROFILE_ID", host.profile.userId);
						intent.putExtra("NAME", name);
						host.activity.startActivity(intent);
						
						// The host dialog is closed only after the top-up screen has been started;
						// a null dialog means nothing to close.
						Dialog hostDialog = host.dialog;
						if(hostDialog != null) hostDialog.dismiss();
					} catch(Exception e) {
						CrashReporter.instance.report(e, true);
					}
				}
			}).setNegativeButton(StringUtils.getString(R.string.general_no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			builder.setMessage(StringUtils.getString(R.string.payment_otherprofile_coin_confirm));
			
			// The prompt is not shown while the activity is finishing, because showing a dialog on
			// a finishing activity can fail.
			if(!host.activity.isFinishing()) {
				builder.create().show();
			}
		} catch(Exception e) {
			CrashReporter.instance.report(e, true);
		}
	}
}
