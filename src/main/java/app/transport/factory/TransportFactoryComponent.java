/*
 * Singleton Firebase ComponentFactory that sets up TransportRuntime with the container's Context
 * and then returns a new transport factory for the legacy CCT destination; the setup must come
 * first, because getInstance needs an initialized runtime.
 */
package app.transport.factory;

import android.content.Context;

import com.google.android.datatransport.cct.CCTDestination;
import com.google.android.datatransport.runtime.TransportRuntime;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

public final class TransportFactoryComponent implements ComponentFactory {
    public static final TransportFactoryComponent INSTANCE = new TransportFactoryComponent();

    @Override
    public final Object create(ComponentContainer componentContainer) {
        TransportRuntime.initialize((Context) componentContainer.get(Context.class));
        return TransportRuntime.getInstance().newFactory(CCTDestination.LEGACY_INSTANCE);
    }
}
