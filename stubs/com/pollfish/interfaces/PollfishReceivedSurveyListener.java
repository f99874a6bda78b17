// Stand-in for com.pollfish.interfaces.PollfishReceivedSurveyListener of the Pollfish survey SDK, which no registry
// reachable for this build serves.
package com.pollfish.interfaces;

import com.pollfish.classes.SurveyInfo;

/**
 * Told when a survey is ready to show.
 */
public interface PollfishReceivedSurveyListener {

    void onPollfishSurveyReceived(SurveyInfo surveyInfo);
}
