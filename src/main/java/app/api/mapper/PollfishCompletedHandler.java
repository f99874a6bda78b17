/*
 * Adds each completed survey's reward value to the manager's pendingCoins; the server sees the
 * total only when the survey closes and the close handler requests the update.
 */
package app.api.mapper;

import com.pollfish.classes.SurveyInfo;
import com.pollfish.interfaces.PollfishCompletedSurveyListener;

public class PollfishCompletedHandler implements PollfishCompletedSurveyListener {

    public final OfferwallManager controller;

    public PollfishCompletedHandler(OfferwallManager controller) {
        this.controller = controller;
    }

    @Override
    public void onPollfishSurveyCompleted(SurveyInfo surveyInfo) {
        //Anket tamamlandı, tamamlanma bedeli varsa hesaba ekle
        if(surveyInfo != null) {
            // A null survey info adds nothing.
            controller.pendingCoins += surveyInfo.getRewardValue();
        }
    }
}
