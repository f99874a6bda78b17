/*
 * Reservoir put listener with empty success and failure handlers.
 */
package app.support;

import com.anupcowkur.reservoir.ReservoirPutCallback;

public class CacheWriteNoOp implements ReservoirPutCallback {
    public CacheWriteNoOp(ReservoirCache cache) {
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onFailure(Exception exc) {
    }
}
