/*
 * A tab icon with an indicator bar beneath it. setSelected tints both: color1 for the selected
 * tab, and app_gray with color0 for the others. init starts every tab unselected.
 */
package com.garmevia.seen.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garmevia.seen.R;

public class TabView extends RelativeLayout {
    ImageView img;
    View indicator;
    int res, color0, color1;

    public TabView(Context context, int res, int color0, int color1) {
        super(context);
        this.res = res;
        this.color0 = color0;
        this.color1 = color1;
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.tab_menu, this);
        indicator = findViewById(R.id.tab_menu_indicator);
        img = findViewById(R.id.tab_menu_img);
        img.setImageResource(res);
        setSelected(false);
    }

    @Override
    public void setSelected(boolean selected) {
        if (selected) {
            // SRC_IN keeps the icon's shape and replaces its colour with the tint.
            img.setColorFilter(color1, PorterDuff.Mode.SRC_IN);
            indicator.setBackgroundColor(color1);
        }
        else {
            // Unselected icons are always app_gray, whatever colours were passed in.
            img.setColorFilter(getResources().getColor(R.color.app_gray), PorterDuff.Mode.SRC_IN);
            indicator.setBackgroundColor(color0);
        }
    }
}
