/*
 * A small badge showing an icon over a short caption. One of three init variants fills it in by
 * mapping a story state, a flow code or a label key to an icon, a caption and an explanation. init
 * stores that text and makes a tap on the icon open it in a dialog. setClickable swaps that tap
 * for one that animates the icon's round background between two colours, and moves the dialog to a
 * long press. Call an init method before setClickable, because init's listener would replace the
 * one setClickable installs.
 */
package com.garmevia.seen.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.R;
import com.garmevia.seen.net.SharedStory;
import com.garmevia.seen.util.Utils;

public class StoryLabelView extends LinearLayout {
    private ImageView img;
    private TextView txt;
    private String title, dlgContent;

    /**
     * Kept apart from View's own enabled state and false at first, so an initial setEnabled(false)
     * returns at once and runs no animation.
     */
    private boolean enabled;
    private boolean clickable;

    public StoryLabelView(Context context) {
        this(context, null);
    }

    public StoryLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_story_label, this, true);

        // One base size: the width is ten of it and each side's padding is half of it.
        int size = Utils.toPxInt(10);
        setLayoutParams(new LayoutParams(size * 10, LayoutParams.WRAP_CONTENT));
        setPadding(size / 2, 0, size / 2, 0);
        setOrientation(LinearLayout.VERTICAL);

        img = findViewById(R.id.imgVsl);
        txt = findViewById(R.id.txtVsl);
    }

    /**
     * An unrecognised state leaves title and dialog text null, so the caption and dialog are empty
     * while the layers icon is still set.
     */
    public void initState(int state) {
        String title = null, dialogContent = null;

        switch (state) {
            case SharedStory.STATE_WIP:
                title = "WIP";
                dialogContent = "This story is a work in progress";
                break;
            case SharedStory.STATE_DISCONTINUED:
                title = "Discont.";
                dialogContent = "This story is discontinued or postponed";
                break;
            case SharedStory.STATE_COMPLETE:
                title = "Complete";
                dialogContent = "This story is completely finished";
        }

        init(R.drawable.ic_layers_white, title, dialogContent);
    }

    public void initFlow(int flow) {
        String title = null, dialogContent = null;

        switch (flow) {
            case SharedStory.FLOW_LINEAR:
                title = "Linear";
                dialogContent = "This story's flow is linear. It only follows a single direction and has a single outcome.";
                break;
            case SharedStory.FLOW_BRANCHING:
                title = "Branching";
                dialogContent = "This story's flow is branching. It branches out to different outcomes based on your decisions.";
                break;
            case SharedStory.FLOW_OTHER:
                title = "Other";
                dialogContent = "This story's flow is undefined.";
        }

        init(R.drawable.ic_transform_white, title, dialogContent);
    }

    /**
     * Switching on a null label throws NullPointerException; an unknown key leaves the icon
     * resource at 0 and both texts null.
     */
    public void initLabel(String label) {
        int icon = 0;
        String title = null, dialogContent = null;

        switch (label) {
            case "hpics":
                title = "Has photos";
                dialogContent = "This story uses photos in ways other than as profile pictures.";
                icon = R.drawable.ic_photo_white;
                break;
            case "hsound":
                title = "Has sounds";
                dialogContent = "This story plays custom, user-defined sound clips.";
                icon = R.drawable.ic_audiotrack_white;
                break;
            case "hrt":
                title = "Real Talk";
                dialogContent = "This story uses Real Talk Mode.";
                icon = R.drawable.ic_rt_white;
                break;
        }

        init(icon, title, dialogContent);
    }

    public void init(int iconRes, String title, String dialogContent) {
        this.title = title;
        this.dlgContent = dialogContent;

        img.setImageResource(iconRes);
        this.txt.setText(title);

        // setClickable replaces this listener, and calling init again afterwards would put it
        // back.
        img.setOnClickListener(view -> showDialog());
    }

    private void showDialog() {
        new MaterialDialog.Builder(getContext())
                .title(title)
                .content(dlgContent)
                .show();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Returning on an unchanged value keeps a repeated call from replaying the colour
        // animation.
        if (this.enabled == enabled)
            return;

        this.enabled = enabled;

        int color0 = getResources().getColor(R.color.app_gray);
        int color1 = getResources().getColor(R.color.bottom0);

        // Enabling fades from app_gray to bottom0 and disabling fades the other way, so the
        // animation ends on the colour for the new state.
        int normalColor = enabled ? color0 : color1;
        int ripplingColor = enabled ? color1 : color0;

        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Each frame blends the two colours by the animation's progress (0.5 at 150 ms of
                // the 300 ms run) into a new oval drawable; the last frame's drawable stays as the
                // background.
                int color = StoryPickerView.getGradient(normalColor, ripplingColor, interpolatedTime);
                GradientDrawable drawable = new GradientDrawable();
                drawable.setShape(GradientDrawable.OVAL);
                drawable.setColor(color);
                img.setBackgroundDrawable(drawable);
            }

            @Override
            public boolean willChangeBounds() {
                return false;
            }
        };

        anim.setDuration(300);
        img.startAnimation(anim);
    }

    public void setClickable(Runnable onClick) {
        // Only the first call installs listeners; a Runnable passed later is ignored.
        if (clickable)
            return;

        clickable = true;
        img.setOnClickListener(view -> {
            // With a callback, each tap enables the badge and then runs the callback, so only the
            // first tap animates; without one, each tap toggles between disabled and enabled.
            setEnabled(onClick != null || !enabled);
            if (onClick != null)
                onClick.run();
        });
        // Returning true consumes the long press so it isn't also taken as a click.
        img.setOnLongClickListener(view -> {
            showDialog();
            return true;
        });
    }
}
