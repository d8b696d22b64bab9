/*
 * Stand-in for the Appodeal SDK's com.appodeal.ads.NativeIconView (no registry serves the SDK): the layout view that
 * shows a native ad's icon, here a plain "Ad" square.
 */
package com.appodeal.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NativeIconView extends FrameLayout {
    private TextView icon;

    public NativeIconView(Context context) {
        super(context);
    }

    public NativeIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    void setAd(NativeAd ad) {
        if (icon == null) {
            icon = new TextView(getContext());
            icon.setGravity(Gravity.CENTER);
            icon.setTextColor(Color.WHITE);
            icon.setBackgroundColor(Color.GRAY);
            addView(icon, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        icon.setText(ad != null ? ad.getTitle() : "");
    }
}
