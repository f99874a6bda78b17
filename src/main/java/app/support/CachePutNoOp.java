/*
 * Reservoir put callback whose success and failure handlers both do nothing.
 */
package app.support;

import com.anupcowkur.reservoir.ReservoirPutCallback;

public class CachePutNoOp implements ReservoirPutCallback {
    public CachePutNoOp(ReservoirCache cache) {
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onFailure(Exception exc) {
    }
}
