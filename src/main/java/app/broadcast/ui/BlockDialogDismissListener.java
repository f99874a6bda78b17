/*
 * Closes the block dialog when its button is tapped; the screen passed in is not kept.
 */
package app.broadcast.ui;

import android.content.DialogInterface;

public class BlockDialogDismissListener  implements DialogInterface.OnClickListener {

	
	public BlockDialogDismissListener(BroadcastScreen screen) {
		
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
