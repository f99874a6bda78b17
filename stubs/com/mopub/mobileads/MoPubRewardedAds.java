// Stand-in for com.mopub.mobileads.MoPubRewardedAds of later MoPub SDKs, which no served MoPub
// version has. It hands each call on to MoPubRewardedVideos of the served mopub-sdk 5.13.1.
package com.mopub.mobileads;

import com.mopub.common.MoPubReward;

import java.util.Set;

/**
 * Loads and shows rewarded ads by ad unit id through the served SDK's rewarded videos, and passes
 * the SDK's events on to the app's listener.
 */
public final class MoPubRewardedAds {

    private MoPubRewardedAds() {
    }

    public static void setRewardedAdListener(final MoPubRewardedAdListener listener) {
        MoPubRewardedVideos.setRewardedVideoListener(new MoPubRewardedVideoListener() {
            @Override
            public void onRewardedVideoLoadSuccess(String adUnitId) {
                listener.onRewardedAdLoadSuccess(adUnitId);
            }

            @Override
            public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
                listener.onRewardedAdLoadFailure(adUnitId, errorCode);
            }

            @Override
            public void onRewardedVideoStarted(String adUnitId) {
                listener.onRewardedAdStarted(adUnitId);
            }

            @Override
            public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {
                listener.onRewardedAdShowError(adUnitId, errorCode);
            }

            @Override
            public void onRewardedVideoClicked(String adUnitId) {
                listener.onRewardedAdClicked(adUnitId);
            }

            @Override
            public void onRewardedVideoClosed(String adUnitId) {
                listener.onRewardedAdClosed(adUnitId);
            }

            @Override
            public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward) {
                listener.onRewardedAdCompleted(adUnitIds, reward);
            }
        });
    }

    public static void loadRewardedAd(String adUnitId, MoPubRewardedAdManager.RequestParameters parameters) {
        MoPubRewardedVideos.loadRewardedVideo(adUnitId, parameters.videoParameters);
    }

    public static boolean hasRewardedAd(String adUnitId) {
        return MoPubRewardedVideos.hasRewardedVideo(adUnitId);
    }

    public static void showRewardedAd(String adUnitId) {
        MoPubRewardedVideos.showRewardedVideo(adUnitId);
    }
}
