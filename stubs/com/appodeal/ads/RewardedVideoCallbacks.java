/*
 * Stand-in for the Appodeal SDK's com.appodeal.ads.RewardedVideoCallbacks (no registry serves the SDK): the
 * rewarded-video events that Appodeal fires for the placeholder video.
 */
package com.appodeal.ads;

public interface RewardedVideoCallbacks {
    void onRewardedVideoLoaded(boolean isPrecache);

    void onRewardedVideoFailedToLoad();

    void onRewardedVideoShown();

    void onRewardedVideoFinished(double amount, String name);

    void onRewardedVideoClosed(boolean finished);

    void onRewardedVideoExpired();
}
