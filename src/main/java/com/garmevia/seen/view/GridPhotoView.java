/*
 * A square grid cell that shows one photo with a tag icon and a fading dimming overlay, and
 * remembers which file it shows. Its child views exist only after init inflates the layout, so
 * setTagIcon, getImageView and showOverlay need init called first.
 */
package com.garmevia.seen.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garmevia.seen.R;

public class GridPhotoView extends FrameLayout {
    private String filename;

    private ImageView img;
    private ImageView tagIcon;
    private View overlay;

    public GridPhotoView(@NonNull Context context) {
        super(context);
    }

    public GridPhotoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public GridPhotoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passes the width spec as the height too, so each cell is as tall as it is wide.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    public void init(String filename) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_grid_photo, this, true);

        img = findViewById(R.id.imgGridPhoto);
        tagIcon = findViewById(R.id.imgTagIcon);
        overlay = findViewById(R.id.overlayVgp);

        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

    public ImageView getImageView() {
        return img;
    }

    public void setTagIcon(Drawable drawable) {
        tagIcon.setImageDrawable(drawable);
    }

    public void showOverlay(boolean state) {
        // Always starts from the opposite end regardless of the current alpha: true fades the
        // overlay in from 0 to 0.5, false fades it out from 0.5 to 0, over 200 ms.
        float og = !state ? 0.5f : 0f, tg = state ? 0.5f : 0f;
        ValueAnimator a = ObjectAnimator.ofFloat(overlay, "alpha", og, tg);
        a.setDuration(200);
        a.start();
    }
}
