// Stand-in for com.mopub.mobileads.MoPubRewardedAdManager of later MoPub SDKs; the served
// mopub-sdk 5.13.1 has it as MoPubRewardedVideoManager. Only its request parameters are used.
package com.mopub.mobileads;

import android.location.Location;

/**
 * Holds the request parameters of rewarded ads.
 */
public final class MoPubRewardedAdManager {

    private MoPubRewardedAdManager() {
    }

    /**
     * Targeting for a rewarded ad request, and the customer id that the reward is given to.
     */
    public static final class RequestParameters {
        final MoPubRewardedVideoManager.RequestParameters videoParameters;

        public RequestParameters(String keywords, String userDataKeywords, Location location, String customerId) {
            videoParameters = new MoPubRewardedVideoManager.RequestParameters(keywords, userDataKeywords, location, customerId);
        }
    }
}
