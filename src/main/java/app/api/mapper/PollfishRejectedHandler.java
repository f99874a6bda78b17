/*
 * Listener for a user declining a Pollfish survey; a rejection neither credits coins nor calls the
 * stored callback.
 */
package app.api.mapper;

import com.pollfish.interfaces.PollfishUserRejectedSurveyListener;

public class PollfishRejectedHandler implements PollfishUserRejectedSurveyListener {

    public PollfishRejectedHandler(OfferwallManager controller) {
    }

    @Override
    public void onUserRejectedSurvey() {
        //Kullanıcı ankete katılmayı kabul etmedi
    }
}
