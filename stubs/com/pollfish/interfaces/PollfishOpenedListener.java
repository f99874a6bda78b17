// Stand-in for com.pollfish.interfaces.PollfishOpenedListener of the Pollfish survey SDK, which no registry
// reachable for this build serves.
package com.pollfish.interfaces;

/**
 * Told when the survey panel has opened.
 */
public interface PollfishOpenedListener {

    void onPollfishOpened();
}
