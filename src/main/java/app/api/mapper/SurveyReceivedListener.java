/*
 * Passes Pollfish "survey received" events to OfferwallManager's current callback by calling
 * onSuccesfull with no arguments. It does nothing while that callback is null.
 */
package app.api.mapper;

import androidx.annotation.Nullable;

import com.pollfish.classes.SurveyInfo;
import com.pollfish.interfaces.PollfishReceivedSurveyListener;

public class SurveyReceivedListener implements PollfishReceivedSurveyListener {

    public final OfferwallManager manager;

    public SurveyReceivedListener(OfferwallManager manager) {
        this.manager = manager;
    }

    @Override
    public void onPollfishSurveyReceived(@Nullable SurveyInfo surveyInfo) {
        if (manager.callback != null) {
            manager.callback.onSuccesfull();
        }
    }
}
