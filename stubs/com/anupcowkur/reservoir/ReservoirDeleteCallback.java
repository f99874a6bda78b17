// Stand-in for com.anupcowkur.reservoir.ReservoirDeleteCallback of the Reservoir disk cache, which
// no registry reachable for this build serves.
package com.anupcowkur.reservoir;

/**
 * Told on the main thread whether an asynchronous delete removed the entry's file.
 */
public interface ReservoirDeleteCallback {

    void onSuccess();

    void onFailure(Exception e);
}
