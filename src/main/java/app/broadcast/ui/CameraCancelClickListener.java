/*
 * Dialog button handler for cancelling the camera. It stores 406 in the screen's displayCount and
 * tells the user the camera was cancelled. It puts the add-camera icon back and sends event 406
 * for the current user's room.
 */
package app.broadcast.ui;

import android.content.DialogInterface;
import android.widget.ImageView;

import com.erra.dating.app.R;

public class CameraCancelClickListener implements android.content.DialogInterface.OnClickListener {

    private final BroadcastScreen screen;
    private final ImageView icon;

    public CameraCancelClickListener(BroadcastScreen screen, ImageView icon) {
        this.screen = screen;
        this.icon = icon;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The same value 406 is written here and dispatched as the event code below.
        screen.displayCount = 406;
        screen.activity.showSnackBar(R.string.broadcast_camera_cancel_msg);
        icon.setImageDrawable(screen.activity.getResources().getDrawable(R.drawable.icon_add_camera));
        // The room id comes from the client's current user, and the event carries an empty payload
        // string.
        screen.apiClient.dispatchEvent(screen.apiClient.screen.currentUser.roomId, "", 406);
        dialog.dismiss();
    }

}
