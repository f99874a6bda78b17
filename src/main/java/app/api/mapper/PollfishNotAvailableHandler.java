/*
 * Tells the callback last stored by showPollfish, through onFailed with the localised
 * survey-not-available text, that no survey is on offer. Nothing happens when no callback is
 * stored.
 */
package app.api.mapper;

import com.erra.dating.app.R;
import com.pollfish.interfaces.PollfishSurveyNotAvailableListener;

import app.support.CrashReporter;
import app.support.StringUtils;

public class PollfishNotAvailableHandler implements PollfishSurveyNotAvailableListener {

    public final OfferwallManager controller;

    public PollfishNotAvailableHandler(OfferwallManager controller) {
        this.controller = controller;
    }

    @Override
    public void onPollfishSurveyNotAvailable() {
        //Şu anda ankete uygun içerik yok mesajı ver
        try {
            if(controller.callback != null) {
                controller.callback.onFailed(StringUtils.getString(R.string.mon_survey_notavailable));
            }
        }
        catch (Exception e) {
            // Errors from the callback are reported and kept from reaching Pollfish.
            CrashReporter.instance.report(e, false);
        }
    }
}
