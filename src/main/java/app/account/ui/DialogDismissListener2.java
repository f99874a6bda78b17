package app.account.ui;

import android.content.DialogInterface;

/**
 * Dismisses the dialog on any button; the fragment argument is not kept.
 */
public class DialogDismissListener2 implements DialogInterface.OnClickListener {

	public DialogDismissListener2(DiamondDialog fragment) {
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
	}

}
