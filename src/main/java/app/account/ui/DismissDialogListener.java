/*
 * Dialog button listener that closes the dialog whichever button was pressed, ignoring the button
 * index.
 */
package app.account.ui;

import android.content.DialogInterface;

/**
 * Dismisses a dialog after option selected
 * 
 * 
 */
public class DismissDialogListener implements DialogInterface.OnClickListener {

	public DismissDialogListener(ProfilePage host) {

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}
