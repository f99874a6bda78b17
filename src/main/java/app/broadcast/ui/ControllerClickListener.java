/*
 * Click listener that stops everything through the broadcast screen's command handler whenever its
 * view is clicked.
 */
package app.broadcast.ui;

import android.view.View;

public class ControllerClickListener  implements View.OnClickListener {
    public final BroadcastScreen controller;

    public ControllerClickListener(BroadcastScreen controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        controller.commandHandler.stopAll();
    }
}
