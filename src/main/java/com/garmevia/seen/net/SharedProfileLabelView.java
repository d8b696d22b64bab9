/*
 * Composite label that shows a name with an optional coloured badge beside it. The constructor
 * inflates the layout into this view and then applies the XML attributes through the same public
 * setters that callers use later. load fills both parts from a SharedProfile, and setupBadge shows
 * or hides the badge frame.
 */
package com.garmevia.seen.net;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.garmevia.seen.R;

public class SharedProfileLabelView extends LinearLayout {
    private TextView txtName;
    private FrameLayout frmSubname;
    private TextView txtSubname;

    public SharedProfileLabelView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.view_shared_profile_label, this);

        txtName = findViewById(R.id.txtVsplName);
        frmSubname = findViewById(R.id.frmVsplSubname);
        txtSubname = findViewById(R.id.txtVsplSubname);

        // Without attributes the view keeps the layout's defaults, and no TypedArray is obtained
        // or recycled.
        if (attrs == null)
            return;

        // Attributes are read by their index constants in the SharedProfileLabelView styleable.
        TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.SharedProfileLabelView);

        String name = attr.getString(R.styleable.SharedProfileLabelView_android_text);
        String subname = attr.getString(R.styleable.SharedProfileLabelView_splvSubText);
        int subColor = attr.getColor(R.styleable.SharedProfileLabelView_splvSubColor, Color.WHITE);
        int txtColor = attr.getColor(R.styleable.SharedProfileLabelView_splvColor, Color.BLACK);
        // The size is read as whole pixels, and 0 means unset, so the size step below is skipped.
        float txtSize = attr.getDimensionPixelSize(R.styleable.SharedProfileLabelView_splvTextSize, 0);
        boolean txtBold = attr.getBoolean(R.styleable.SharedProfileLabelView_splvBold, false);
        boolean txtItalic = attr.getBoolean(R.styleable.SharedProfileLabelView_splvItalic, false);

        if (name != null)
            setText(name);

        if (subname != null)
            setupBadge(subname, subColor);

        if (txtSize > 0)
            setTextSize(txtSize);

        // With neither flag set the typeface is left untouched; setting both flags gives
        // BOLD_ITALIC.
        if (txtBold || txtItalic)
            txtName.setTypeface(txtName.getTypeface(),
                    txtBold ? (txtItalic ? Typeface.BOLD_ITALIC : Typeface.BOLD) : Typeface.ITALIC);

        // The color is applied whenever attributes exist, so an unset splvColor still forces
        // black.
        txtName.setTextColor(txtColor);
        attr.recycle();
    }

    public void load(SharedProfile sp) {
        // A missing profile still clears the badge, so a reused label never keeps an old badge.
        if (sp == null) {
            setText("[Not Found]");
            setupBadge(null, 0);
        } else {
            setText(sp.username);
            setupBadge(sp.getBadgeShortText(), sp.getBadgeColor());
        }
    }

    public void setText(String name) {
        txtName.setText(name);
    }

    public void setTextSize(float px) {
        // Badge text runs 4sp smaller than the name. For example, with a scale of 2, 4sp is 8px,
        // so a 40px name gets a 32px badge. The int cast drops any fraction.
        int fixSubSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 4, getResources().getDisplayMetrics());

        // Takes pixels, not sp; the constructor passes a pixel dimension.
        txtName.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
        txtSubname.setTextSize(TypedValue.COMPLEX_UNIT_PX, px - fixSubSize);
    }

    public void setupBadge(String badgeShortText, int badgeColor) {
        // Null or empty text hides the frame with GONE, so it takes no space. Otherwise the badge
        // is shown and tinted with badgeColor, and its text is upper-cased and padded with two
        // spaces on each side.
        if (badgeShortText != null && !badgeShortText.isEmpty()) {
            frmSubname.setVisibility(VISIBLE);
            frmSubname.setBackgroundColor(badgeColor);
            txtSubname.setText("  " + badgeShortText.toUpperCase() + "  ");
        } else {
            frmSubname.setVisibility(GONE);
        }
    }
}
