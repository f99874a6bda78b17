// Stand-in for com.anupcowkur.reservoir.ReservoirPutCallback of the Reservoir disk cache, which no
// registry reachable for this build serves.
package com.anupcowkur.reservoir;

/**
 * Told on the main thread whether an asynchronous put reached the disk.
 */
public interface ReservoirPutCallback {

    void onSuccess();

    void onFailure(Exception e);
}
