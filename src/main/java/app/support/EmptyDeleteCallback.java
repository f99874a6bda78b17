/*
 * No-op ReservoirDeleteCallback: the constructor ignores its cache argument and both outcomes are
 * dropped.
 */
package app.support;

import com.anupcowkur.reservoir.ReservoirDeleteCallback;

public class EmptyDeleteCallback implements ReservoirDeleteCallback {
    public EmptyDeleteCallback(ReservoirCache cache) {
    }

    @Override
    public void onFailure(Exception e) {
    }

    @Override
    public void onSuccess() {
    }
}
