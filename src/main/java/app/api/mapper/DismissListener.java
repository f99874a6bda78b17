/*
 * Button handler that closes the dialog on any click; the constructor argument is not stored.
 */
package app.api.mapper;

import android.content.DialogInterface;

public class DismissListener implements DialogInterface.OnClickListener {
    public DismissListener(OfferwallManager controller) { }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
