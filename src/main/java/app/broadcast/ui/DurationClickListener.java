/*
 * Handles the confirm click in the duration dialog. It closes the dialog, converts the selected
 * option into a number, sends event 411 to the room with the user's id, token and that number, and
 * then runs request 97 through ProfileMenu with an empty callback.
 */
package app.broadcast.ui;

import android.view.View;

import app.account.ui.ProfileMenu;
import app.model.User;
import app.network.RequestHelper;
import app.support.CrashReporter;
import app.support.SessionManager;

public class DurationClickListener implements View.OnClickListener {
    public final BroadcastScreen controller;

    public DurationClickListener(BroadcastScreen broadcastScreen) {
        controller = broadcastScreen;
    }

    @Override
    public void onClick(View v) {
        controller.durationDialog.dismiss();
        int clickedMins = -1;
        // Options 1 to 4 map to 60, 300, 900 and 1800; any other option leaves -1, which is still
        // sent.
        switch (controller.selectedDurationOption) {
            case 1:
                clickedMins = 60;
                break;
            case 2:
                clickedMins = 5 * 60;
                break;
            case 3:
                clickedMins = 15 * 60;
                break;
            case 4:
                clickedMins = 30 * 60;
                break;
        }
        String selectedDuration = String.valueOf(clickedMins);
        BroadcastEventHandler eventHandler = controller.apiClient;
        User user = controller.profile;
        // The payload is "userId|token|value", for example "42|abc|300" for option 2.
        eventHandler.dispatchEvent(eventHandler.screen.currentUser.roomId, user.userId + "|" + user.token + "|" + selectedDuration, 411);
        ProfileMenu menu = ProfileMenu.instance;
        Long matchId = controller.matchId;
        Long userId = controller.profile.userId;
        String broadcastId = String.valueOf(controller.currentUser.roomId);
        String duration = String.valueOf(clickedMins);
        RequestHelper.Callback callback = new RequestHelper.Callback() {
            @Override
            public void onResult(Object... params) {

            }
        };
        try {
            menu.callback = callback;
            // The arguments for request 97 are match id, user id, "true", room id and the chosen
            // value, all as strings.
            SessionManager.getInstance().activity.appManager.requestHelper.executeTask(menu, 97, false, String.valueOf(matchId), String.valueOf(userId),
                    String.valueOf(true), broadcastId, duration);
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
    }
}
