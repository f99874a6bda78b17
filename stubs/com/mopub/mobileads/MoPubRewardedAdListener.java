// Stand-in for com.mopub.mobileads.MoPubRewardedAdListener of later MoPub SDKs; the served
// mopub-sdk 5.13.1 has the same listener as MoPubRewardedVideoListener.
package com.mopub.mobileads;

import com.mopub.common.MoPubReward;

import java.util.Set;

/**
 * Told about a rewarded ad's loading, showing, reward and closing, by ad unit id.
 */
public interface MoPubRewardedAdListener {

    void onRewardedAdLoadSuccess(String adUnitId);

    void onRewardedAdLoadFailure(String adUnitId, MoPubErrorCode errorCode);

    void onRewardedAdStarted(String adUnitId);

    void onRewardedAdShowError(String adUnitId, MoPubErrorCode errorCode);

    void onRewardedAdClicked(String adUnitId);

    void onRewardedAdClosed(String adUnitId);

    void onRewardedAdCompleted(Set<String> adUnitIds, MoPubReward reward);
}
