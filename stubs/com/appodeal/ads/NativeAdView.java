/*
 * Stand-in for the Appodeal SDK's com.appodeal.ads.NativeAdView (no registry serves the SDK): the layout view that
 * holds a native ad's views. Registering an ad fills its icon and makes the ad and its views clickable;
 * a click on the placeholder only says so.
 */
package com.appodeal.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

/**
 * Keeps the views the app marks as parts of the ad, and registerView reads them when called, so a
 * view set afterwards gets no click handler until registerView runs again;
 * unregisterViewForInteraction clears handlers and clickability on those same views.
 */
public class NativeAdView extends FrameLayout {
    private View titleView, descriptionView, callToActionView, providerView;
    private NativeIconView nativeIconView;
    private NativeAd ad;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTitleView(View view) {
        titleView = view;
    }

    public void setDescriptionView(View view) {
        descriptionView = view;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public void setProviderView(View view) {
        providerView = view;
    }

    public void setNativeIconView(NativeIconView view) {
        nativeIconView = view;
    }

    public void registerView(NativeAd ad) {
        if (ad == null || ad.isDestroyed())
            return;
        this.ad = ad;
        if (nativeIconView != null)
            nativeIconView.setAd(ad);

        OnClickListener click = v -> Toast.makeText(getContext(), "Ad: " + ad.getTitle(), Toast.LENGTH_SHORT).show();
        setOnClickListener(click);
        for (View v : new View[]{titleView, descriptionView, callToActionView, providerView})
            if (v != null)
                v.setOnClickListener(click);
    }

    public void unregisterViewForInteraction() {
        if (ad == null)
            return;
        ad = null;
        setOnClickListener(null);
        setClickable(false);
        for (View v : new View[]{titleView, descriptionView, callToActionView, providerView})
            if (v != null) {
                v.setOnClickListener(null);
                v.setClickable(false);
            }
        if (nativeIconView != null)
            nativeIconView.setAd(null);
    }
}
