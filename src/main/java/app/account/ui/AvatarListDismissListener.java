package app.account.ui;

import android.content.DialogInterface;

/**
 * Listener for dismissing the avatar selection dialog.
 * Features:
 * - Simple dialog dismissal
 * - Used in avatar selection UI
 */
public class AvatarListDismissListener implements DialogInterface.OnClickListener {

    /**
     * The host is accepted but not kept; a click only dismisses the dialog.
     */
    public AvatarListDismissListener(UserPhotosFragment host) {
    }

    /**
     * Handles dismissal of the avatar selection dialog.
     * Simply dismisses the dialog without any other action.
     *
     * @param dialogInterface The dialog being dismissed
     * @param i The dismissal button identifier
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
