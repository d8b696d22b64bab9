/*
 * An on-screen keyboard made of four row layouts inflated in the constructor, with each key a
 * direct child of a row. Callers size it against the screen height, attach one click listener to
 * every key and enable or disable all keys together.
 */
package com.garmevia.seen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garmevia.seen.R;

public class KeyboardView extends LinearLayout {

    public LinearLayout[] rows;
    private int height;

    public KeyboardView(Context context) {
        this(context, null);
    }

    public KeyboardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        rows = new LinearLayout[4];
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_keyboard, this);
        rows[0] = findViewById(R.id.llyKbd0);
        rows[1] = findViewById(R.id.llyKbd1);
        rows[2] = findViewById(R.id.llyKbd2);
        rows[3] = findViewById(R.id.llyKbd3);
    }

    /**
     * Sizes the keyboard as a fraction of the display height and splits it evenly across rows,
     * e.g. 2000 px at ratio 0.4 gives 800 px and 200 px per row; rows are rounded up, so 2001 px
     * gives 800 px total but 201 px rows.
     */
    public void setHeightRatio(float ratio) {
        float ph = getContext().getResources().getDisplayMetrics().heightPixels * ratio;
        int rh = (int) Math.ceil(ph / rows.length);
        this.height = (int) ph;

        for (LinearLayout r : rows) {
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) r.getLayoutParams();
            p.height = rh;
            r.setLayoutParams(p);
        }

        // The parent must use RelativeLayout params for this cast; the bottom margin of minus the
        // height offsets the keyboard by its own height.
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) getLayoutParams();

        p.height = height;
        p.bottomMargin = -height;
        setLayoutParams(p);
    }

    public int getHeightInPx() {
        return height;
    }

    public void setOnKeyClickListener(View.OnClickListener listener) {
        for (LinearLayout row : rows) {
            int keyCount = row.getChildCount();
            for (int i = 0; i < keyCount; i++) {
                row.getChildAt(i).setOnClickListener(listener);
            }
        }
    }

    @Override
    public void setClickable(boolean clickable) {
        for (LinearLayout row : rows) {
            int keyCount = row.getChildCount();
            for (int i = 0; i < keyCount; i++) {
                row.getChildAt(i).setEnabled(clickable);
            }
        }
    }
}
