// Stand-in for com.mopub.network.MoPubResponse of later MoPub SDKs, which no served MoPub version
// has. Only its listener type is named by the app.
package com.mopub.network;

/**
 * The answer to a MoPub network request.
 */
public final class MoPubResponse {

    private MoPubResponse() {
    }

    /**
     * Receives a request's response, or the network error that ended it.
     */
    public interface Listener {

        void onResponse(Object response);

        void onErrorResponse(MoPubNetworkError networkError);
    }
}
