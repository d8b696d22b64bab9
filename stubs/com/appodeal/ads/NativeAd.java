/*
 * Stand-in for the Appodeal SDK's com.appodeal.ads.NativeAd (no registry serves the SDK): one placeholder native ad
 * with its texts and the ad network's provider badge view.
 */
package com.appodeal.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

public class NativeAd {
    private View providerView;
    private boolean destroyed;

    NativeAd() {
    }

    public String getTitle() {
        return "Ad";
    }

    public String getDescription() {
        return "Placeholder ad";
    }

    public String getCallToAction() {
        return "Open";
    }

    /**
     * The provider's small badge, made once per ad; null once the ad is destroyed.
     */
    public View getProviderView(Context context) {
        if (destroyed)
            return null;
        if (providerView == null) {
            TextView badge = new TextView(context);
            badge.setText("AD");
            badge.setTextSize(10);
            badge.setTextColor(Color.WHITE);
            badge.setBackgroundColor(Color.GRAY);
            providerView = badge;
        }
        return providerView;
    }

    public void destroy() {
        destroyed = true;
        providerView = null;
    }

    boolean isDestroyed() {
        return destroyed;
    }
}
