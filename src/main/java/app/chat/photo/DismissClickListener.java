/*
 * Dialog button handler that dismisses whichever dialog was clicked; the DialogHolder argument is
 * not kept.
 */
package app.chat.photo;

import android.content.DialogInterface;

public class DismissClickListener implements DialogInterface.OnClickListener {
    public DismissClickListener(DialogHolder parentAdapter) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
