// Stand-in for com.pollfish.interfaces.PollfishSurveyNotAvailableListener of the Pollfish survey SDK, which no registry
// reachable for this build serves.
package com.pollfish.interfaces;

/**
 * Told when there is no survey for the user.
 */
public interface PollfishSurveyNotAvailableListener {

    void onPollfishSurveyNotAvailable();
}
