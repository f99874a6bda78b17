/*
 * Dialog button listener that dismisses its dialog, whichever button index was pressed.
 */
package app.broadcast.ui;

import android.content.DialogInterface;

public class DismissOnClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    public DismissOnClickListener(MatchesAdapter parent) {

    }
}
