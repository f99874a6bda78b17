/*
 * Dialog button listener that only dismisses the dialog; the constructor argument is not kept.
 */
package app.broadcast.ui;

import android.content.DialogInterface;

public class LetterBuyersDismissListener implements DialogInterface.OnClickListener
{
	public LetterBuyersDismissListener(WordGameBroadcast wordGameBroadcast)
	{
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
