/*
 * Tells the callback last stored by showPollfish, through onFailed with the localised not-eligible
 * text, that the user cannot take a survey. Nothing happens without a callback.
 */
package app.api.mapper;

import com.erra.dating.app.R;
import com.pollfish.interfaces.PollfishUserNotEligibleListener;

import app.support.CrashReporter;
import app.support.StringUtils;

public class PollfishNotEligibleHandler implements PollfishUserNotEligibleListener {

    public final OfferwallManager controller;

    public PollfishNotEligibleHandler(OfferwallManager controller) {
        this.controller = controller;
    }

    @Override
    public void onUserNotEligible() {
        //Ankete uygun degil mesajı ver
        try {
            if(controller.callback != null) {
                // This callback is shared with the not-available handler, so the caller tells the
                // two cases apart only by the message text.
                controller.callback.onFailed(StringUtils.getString(R.string.mon_survey_noteligible));
            }
        }
        catch (Exception e) {
            CrashReporter.instance.report(e, false);
        }
    }
}
