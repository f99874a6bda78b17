/*
 * Dialog button handler that dismisses the dialog it is attached to, whichever button was pressed.
 */
package app.account.ui;

import android.content.DialogInterface;

public class DiamondDetailsDismissListener implements DialogInterface.OnClickListener {

	public DiamondDetailsDismissListener(DiamondDialog fragment) {
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
	}

}
