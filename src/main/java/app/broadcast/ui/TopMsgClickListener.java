/*
 * Click handler that toggles the paid top-message option. When it is on, one tap turns it off at
 * once. When it is off, a coin-required popup is shown with a cost from settings, and only
 * confirming turns it on.
 */
package app.broadcast.ui;

import android.view.View;
import android.widget.ImageView;

import app.api.mapper.AppState;
import app.api.mapper.CoinRequiredDialog;
import app.support.CrashReporter;
import app.support.StringUtils;

import com.erra.dating.app.R;

public class TopMsgClickListener implements  android.view.View.OnClickListener{

    private final BroadcastScreen screen;
    private final ImageView icon;

    public TopMsgClickListener(BroadcastScreen screen, ImageView icon) {
        this.screen = screen;
        this.icon = icon;
    }


    @Override
    public void onClick(View v) {
        try {
            if (screen.topMessageEnabled) {
                screen.topMessageEnabled = false;
                // The third argument of updateTopMessage is passed as false when switching off and
                // as true when switching on.
                screen.updateTopMessage(icon, true, false);
            } else {
                // The coin cost comes from parsing the settings' defaultLimit value, so it can
                // change without changing this code.
                int coinsRequired = AppState.instance.settings.parseSetting(AppState.instance.settings.defaultLimit);
                String title = StringUtils.getString(R.string.general_confirmation);
                String message = StringUtils.getString(R.string.broadcast_top_msg_info);
                String buttonText = StringUtils.getString(R.string.general_okay);
                // "topmsg" is passed to the popup as its key string. The flag changes only inside
                // the callback, not when the popup opens.
                CoinRequiredDialog.instance.showCoinRequiredPopup(coinsRequired, title, message, buttonText, "topmsg", new CoinRequiredDialog.CoinRequiredCallback() {
                    @Override
                    public void onConfirm() {
                        screen.topMessageEnabled = true;
                        screen.updateTopMessage(icon, true, true);
                    }
                    @Override
                    public void onCancel() {
                        // Cancelling leaves the option off and does not call updateTopMessage, so
                        // the icon is left as it was.
                        screen.topMessageEnabled = false;
                    }
                });
            }
        }catch (Exception e){
            CrashReporter.instance.report(e, true);
        }
    }

}
