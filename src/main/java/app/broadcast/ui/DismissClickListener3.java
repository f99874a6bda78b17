package app.broadcast.ui;

import android.content.DialogInterface;

public class DismissClickListener3  implements DialogInterface.OnClickListener {

	
	public DismissClickListener3(BroadcastScreen screen) {
		
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
