// Stand-in for com.pollfish.interfaces.PollfishClosedListener of the Pollfish survey SDK, which no registry
// reachable for this build serves.
package com.pollfish.interfaces;

/**
 * Told when the survey panel has closed.
 */
public interface PollfishClosedListener {

    void onPollfishClosed();
}
