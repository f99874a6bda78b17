// Stand-in for com.anupcowkur.reservoir.ReservoirGetCallback of the Reservoir disk cache, which no
// registry reachable for this build serves.
package com.anupcowkur.reservoir;

/**
 * Receives on the main thread the value an asynchronous get read back, or why it failed.
 */
public interface ReservoirGetCallback<T> {

    void onSuccess(T object);

    void onFailure(Exception e);
}
