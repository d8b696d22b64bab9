/*
 * Stand-in for the Appodeal SDK's com.appodeal.ads.InterstitialCallbacks (no registry serves the SDK): the
 * interstitial events that Appodeal fires for the placeholder interstitial.
 */
package com.appodeal.ads;

public interface InterstitialCallbacks {
    void onInterstitialLoaded(boolean isPrecache);

    void onInterstitialFailedToLoad();

    void onInterstitialShown();

    void onInterstitialShowFailed();

    void onInterstitialClicked();

    void onInterstitialClosed();

    void onInterstitialExpired();
}
