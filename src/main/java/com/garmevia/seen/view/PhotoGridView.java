package com.garmevia.seen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The media screen's photo grid; columns and spacing come from the layout, and each cell is a
 * square GridPhotoView.
 */
public class PhotoGridView extends GridView {
    public PhotoGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
