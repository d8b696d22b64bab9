/*
 * A white vertical panel listing media tags, each as an icon and name row, with a close control
 * from the layout whose click handler callers supply.
 */
package com.garmevia.seen.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmevia.seen.R;

public class MakerMediaTagsView extends LinearLayout {

    private TextView txtBtnClose;

    public MakerMediaTagsView(Context context) {
        this(context, null);
    }

    public MakerMediaTagsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.view_maker_media_tags, this);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        txtBtnClose = findViewById(R.id.txtBtnClose);
    }

    public void addTag(Drawable drawable, String name) {
        // Inflated without a parent, so the row gets default layout params when added.
        LinearLayout llyTag = (LinearLayout) inflate(getContext(), R.layout.view_maker_media_tag_child, null);
        ImageView img = (ImageView) llyTag.getChildAt(0);
        TextView txt = (TextView) llyTag.getChildAt(1);
        img.setImageDrawable(drawable);
        txt.setText(name);
        // Inserts before the last child, so whatever the layout placed last stays at the end and
        // tags keep their insertion order above it.
        addView(llyTag, getChildCount() - 1);
    }

    public void setOnCloseListener(View.OnClickListener l) {
        txtBtnClose.setOnClickListener(l);
    }
}
