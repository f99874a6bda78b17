/*
 * Forwards a value read from the Reservoir cache to the wrapped ResultCallback; the value must be
 * an EntityBatch or the cast throws ClassCastException.
 */
package app.support;

import com.anupcowkur.reservoir.ReservoirGetCallback;

import app.api.mapper.ResultCallback;
import app.model.EntityBatch;

public class CacheGetCallback implements ReservoirGetCallback {
    public final ResultCallback callback;

    @Override
    public void onSuccess(Object obj) {
        EntityBatch list = (EntityBatch) obj;
        this.callback.onSuccesfull(list);
    }

    @Override
    public void onFailure(Exception exc) {
    }

    public CacheGetCallback(ReservoirCache cache, ResultCallback resultInterface) {
        this.callback = resultInterface;
    }
}
