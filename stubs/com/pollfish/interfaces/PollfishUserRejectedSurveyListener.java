// Stand-in for com.pollfish.interfaces.PollfishUserRejectedSurveyListener of the Pollfish survey SDK, which no registry
// reachable for this build serves.
package com.pollfish.interfaces;

/**
 * Told when the user turned the survey down.
 */
public interface PollfishUserRejectedSurveyListener {

    void onUserRejectedSurvey();
}
