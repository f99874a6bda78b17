// Stand-in for com.pollfish.interfaces.PollfishUserNotEligibleListener of the Pollfish survey SDK, which no registry
// reachable for this build serves.
package com.pollfish.interfaces;

/**
 * Told when the user may not take the survey.
 */
public interface PollfishUserNotEligibleListener {

    void onUserNotEligible();
}
