/*
 * Stand-in for the Appodeal SDK's com.appodeal.ads.Appodeal (no registry serves the SDK). The ad types given to
 * initialize count as loaded; show puts up a plain placeholder ad (a full-screen "Ad" with a Close button for
 * interstitials and rewarded videos, an "Ad" strip in the activity's BannerView for banners) and fires the
 * registered callbacks as the service does: shown, then closed, and for a rewarded video finished once closed.
 */
package com.appodeal.ads;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Appodeal {
    public static final int INTERSTITIAL = 3;
    public static final int BANNER = 4;
    public static final int BANNER_VIEW = 64;
    public static final int REWARDED_VIDEO = 128;
    public static final int NATIVE = 512;

    private static final int BANNERS = BANNER | BANNER_VIEW;

    // The placement's reward, as set on the ad network's dashboard
    static final double REWARD_AMOUNT = 1;
    static final String REWARD_NAME = "reward";

    private static int loadedTypes;
    private static int bannerViewId;
    private static InterstitialCallbacks interstitialCallbacks;
    private static RewardedVideoCallbacks rewardedVideoCallbacks;
    private static Dialog fullscreenAd;

    private Appodeal() {
    }

    /**
     * Loads the given ad types; may be called again, then only types not loaded yet are added.
     */
    public static void initialize(Activity activity, String appKey, int adTypes, boolean consent) {
        if (TextUtils.isEmpty(appKey))
            return;

        int fresh = adTypes & ~loadedTypes;
        loadedTypes |= adTypes;

        if ((fresh & INTERSTITIAL) != 0 && interstitialCallbacks != null)
            interstitialCallbacks.onInterstitialLoaded(false);
        if ((fresh & REWARDED_VIDEO) != 0 && rewardedVideoCallbacks != null)
            rewardedVideoCallbacks.onRewardedVideoLoaded(false);
    }

    public static boolean isLoaded(int adTypes) {
        if ((adTypes & BANNERS) != 0)
            adTypes |= BANNERS;
        return (loadedTypes & adTypes) != 0;
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        interstitialCallbacks = callbacks;
    }

    public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
        rewardedVideoCallbacks = callbacks;
    }

    public static void setBannerViewId(int id) {
        bannerViewId = id;
    }

    /**
     * Returns whether an ad was shown: false when the type isn't loaded, the activity has no banner view for a
     * banner, or a full-screen ad is already up.
     */
    public static boolean show(Activity activity, int adTypes) {
        if (activity == null || activity.isFinishing() || !isLoaded(adTypes))
            return false;

        if ((adTypes & BANNERS) != 0) {
            BannerView banner = findBanner(activity);
            if (banner == null)
                return false;
            banner.showAd();
            return true;
        }

        if (isFullscreenShowing())
            return false;
        if ((adTypes & INTERSTITIAL) != 0) {
            showFullscreen(activity, false);
            return true;
        }
        if ((adTypes & REWARDED_VIDEO) != 0) {
            showFullscreen(activity, true);
            return true;
        }
        return false;
    }

    public static void hide(Activity activity, int adTypes) {
        if ((adTypes & BANNERS) == 0)
            return;
        BannerView banner = findBanner(activity);
        if (banner != null)
            banner.hideAd();
    }

    /**
     * Puts a banner that was shown in this activity back on screen.
     */
    public static void onResume(Activity activity, int adTypes) {
        if ((adTypes & BANNERS) == 0 || !isLoaded(adTypes))
            return;
        BannerView banner = findBanner(activity);
        if (banner != null && banner.hasAd())
            banner.showAd();
    }

    /**
     * Up to count native ads, none unless NATIVE is loaded.
     */
    public static List<NativeAd> getNativeAds(int count) {
        List<NativeAd> ads = new ArrayList<>();
        if (isLoaded(NATIVE))
            for (int i = 0; i < count; i++)
                ads.add(new NativeAd());
        return ads;
    }

    private static BannerView findBanner(Activity activity) {
        View v = bannerViewId != 0 ? activity.findViewById(bannerViewId) : null;
        return v instanceof BannerView ? (BannerView) v : null;
    }

    private static boolean isFullscreenShowing() {
        if (fullscreenAd == null)
            return false;
        Activity owner = fullscreenAd.getOwnerActivity();
        return fullscreenAd.isShowing() && !owner.isFinishing() && !owner.isDestroyed();
    }

    private static void showFullscreen(Activity activity, boolean rewarded) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.DKGRAY);

        TextView label = new TextView(activity);
        label.setText(rewarded ? "Ad (rewarded video)" : "Ad");
        label.setTextColor(Color.WHITE);
        label.setTextSize(32);
        label.setGravity(Gravity.CENTER);
        label.setOnClickListener(v -> {
            if (!rewarded && interstitialCallbacks != null)
                interstitialCallbacks.onInterstitialClicked();
        });
        root.addView(label);

        Button close = new Button(activity);
        close.setText("Close");
        root.addView(close);

        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Like the service's ads, it can't be skipped with Back, only closed
        dialog.setCancelable(false);
        dialog.setOnShowListener(d -> {
            if (rewarded && rewardedVideoCallbacks != null)
                rewardedVideoCallbacks.onRewardedVideoShown();
            else if (!rewarded && interstitialCallbacks != null)
                interstitialCallbacks.onInterstitialShown();
        });
        close.setOnClickListener(v -> {
            dialog.dismiss();
            fullscreenAd = null;
            // The placeholder has no length, so once shown it has been watched to the end
            if (rewarded && rewardedVideoCallbacks != null) {
                rewardedVideoCallbacks.onRewardedVideoFinished(REWARD_AMOUNT, REWARD_NAME);
                rewardedVideoCallbacks.onRewardedVideoClosed(true);
            } else if (!rewarded && interstitialCallbacks != null)
                interstitialCallbacks.onInterstitialClosed();
        });

        dialog.setOwnerActivity(activity);
        fullscreenAd = dialog;
        dialog.show();
    }
}
