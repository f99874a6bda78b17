/*
 * Cache write callback that ignores both outcomes of a Reservoir put.
 */
package app.support;

import com.anupcowkur.reservoir.ReservoirPutCallback;

public class CacheSaveNoOp implements ReservoirPutCallback {
    public CacheSaveNoOp(ReservoirCache cache) {
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onFailure(Exception exc) {
    }
}
