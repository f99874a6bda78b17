/*
 * Static bodies for the default methods of MoPubResponse.Listener; each only checks that its
 * argument is non-null, throwing otherwise, and does nothing else.
 */
package app.network.listeners;

import com.mopub.network.MoPubNetworkError;
import com.mopub.network.MoPubResponse;

import kotlin.jvm.internal.Intrinsics;

public final class ListenerDefaults
{
    public static void $default$onResponse(MoPubResponse.Listener listener, Object response)
    {
        Intrinsics.checkNotNullParameter(response, "response");
    }

    public static void $default$onErrorResponse(MoPubResponse.Listener listener, MoPubNetworkError networkError)
    {
        Intrinsics.checkNotNullParameter(networkError, "networkError");
    }
}
