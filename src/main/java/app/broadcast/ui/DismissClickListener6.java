package app.broadcast.ui;

import android.content.DialogInterface;

/**
 * Only dismisses the dialog. The constructor argument is not kept.
 */
public class DismissClickListener6 implements DialogInterface.OnClickListener
{
	public DismissClickListener6(WordGameBroadcast wordGameBroadcast)
	{
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
