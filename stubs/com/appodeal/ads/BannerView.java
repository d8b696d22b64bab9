/*
 * Stand-in for the Appodeal SDK's com.appodeal.ads.BannerView (no registry serves the SDK): the layout view that
 * Appodeal.show(activity, BANNER_VIEW) fills with a banner. It stays hidden until a placeholder "Ad" banner is shown.
 */
package com.appodeal.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BannerView extends FrameLayout {
    private TextView ad;

    public BannerView(Context context) {
        super(context);
        setVisibility(GONE);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public BannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setVisibility(GONE);
    }

    void showAd() {
        if (ad == null) {
            ad = new TextView(getContext());
            ad.setText("Ad");
            ad.setGravity(Gravity.CENTER);
            ad.setTextColor(Color.BLACK);
            ad.setBackgroundColor(Color.LTGRAY);
            ad.setMinHeight((int) (50 * getResources().getDisplayMetrics().density));
            addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        setVisibility(VISIBLE);
    }

    void hideAd() {
        setVisibility(GONE);
    }

    boolean hasAd() {
        return ad != null;
    }
}
