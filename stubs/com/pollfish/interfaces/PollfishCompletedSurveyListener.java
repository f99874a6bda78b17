// Stand-in for com.pollfish.interfaces.PollfishCompletedSurveyListener of the Pollfish survey SDK, which no registry
// reachable for this build serves.
package com.pollfish.interfaces;

import com.pollfish.classes.SurveyInfo;

/**
 * Told when the user has finished a survey.
 */
public interface PollfishCompletedSurveyListener {

    void onPollfishSurveyCompleted(SurveyInfo surveyInfo);
}
