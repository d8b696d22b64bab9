/*
 * A collapsible spoiler box: tapping the header, drawn in the base colour, opens or closes a
 * content block over 300 ms. The content block is tinted with the same colour at low alpha.
 */
package com.garmevia.seen.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmevia.seen.R;
import com.garmevia.seen.util.Utils;

public class SpoilerView extends LinearLayout {
    /**
     * Starts false, so the first header tap calls Utils.expand.
     */
    private boolean expanded;
    private String spoiler;
    private int baseColor;

    private Context context;

    private TextView txtHeader, txtContent;

    public SpoilerView(Context context, String spoiler, int baseColor) {
        super(context);

        this.context = context;
        this.spoiler = spoiler;
        this.baseColor = baseColor;

        inflate(context, R.layout.view_spoiler, this);

        txtHeader = findViewById(R.id.txtSpoilerHeader);
        txtContent = findViewById(R.id.txtSpoilerContent);

        txtHeader.setBackgroundColor(baseColor);
        txtContent.setBackgroundColor(getLightenedBaseColor());
        txtContent.setLinkTextColor(baseColor);
        txtContent.setText(spoiler);

        txtHeader.setOnClickListener(v -> {
            if (expanded) {
                Utils.collapse(txtContent, 300);
            } else {
                Utils.expand(txtContent, 300);
            }

            expanded = !expanded;
            txtContent.requestLayout();
        });
    }

    /**
     * Keeps the RGB of baseColor and sets alpha to 51 of 255, about 20%: 0xFF3366CC becomes
     * 0x333366CC.
     */
    private int getLightenedBaseColor() {
        return Color.argb(51, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
    }
}
