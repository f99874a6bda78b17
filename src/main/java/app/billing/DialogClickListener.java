/*
 * Dismisses the dialog it is attached to; the BillingManager passed to its constructor is not
 * kept.
 */
package app.billing;

import android.content.DialogInterface;

public class DialogClickListener implements DialogInterface.OnClickListener {

	public DialogClickListener(BillingManager manager) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
	
}
