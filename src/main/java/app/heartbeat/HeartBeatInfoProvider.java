/*
 * Firebase Provider that holds a Context and, only when get is called, returns the
 * HeartBeatInfoStorage instance for that context, so the storage is not looked up until first use.
 */
package app.heartbeat;

import android.content.Context;

import com.google.firebase.heartbeatinfo.DefaultHeartBeatInfo;
import com.google.firebase.heartbeatinfo.HeartBeatInfoStorage;
import com.google.firebase.inject.Provider;

public final class HeartBeatInfoProvider implements Provider {
    public final Context context;

    public HeartBeatInfoProvider(Context context) {
        this.context = context;
    }

    @Override // com.google.firebase.inject.Provider
    public final Object get() {
        Context context = this.context;
        int i = DefaultHeartBeatInfo.a_3;
        return HeartBeatInfoStorage.getInstance(context);
    }
}
