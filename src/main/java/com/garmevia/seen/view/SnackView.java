/*
 * A coloured banner with one line of text that slides down, holds, and slides back up when pop is
 * called. Its text, background and text colour come from XML attributes or from setContent,
 * setContentColor and setColorByLevel. The three LEVEL constants pick a colour resource. The
 * animating flag is set when a pop starts and cleared when the upward slide ends, so callers can
 * check isAnimating before popping again.
 */
package com.garmevia.seen.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmevia.seen.R;
import com.garmevia.seen.util.Utils;

public class SnackView extends RelativeLayout {
    /**
     * Levels 0 to 2 select the snack_0, snack_1 and snack_2 colours. setColorByLevel ignores any
     * value outside that range.
     */
    public static final int LEVEL_NEGATIVE = 0, LEVEL_NEUTRAL = 1, LEVEL_POSITIVE = 2;

    public static final int DEFAULT_POP_DURATION = 250;
    public static final int DEFAULT_SHOW_DURATION = 3000;

    private TextView txt;
    private boolean animating;

    public SnackView(Context context) {
        super(context);
        init(null);
    }

    public SnackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SnackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        Context context = getContext();

        inflate(context, R.layout.view_snack, this);
        txt = findViewById(R.id.txtSnack);

        // Only the XML constructors pass attributes, so the code-only constructor keeps the
        // layout's own text and colours. Attributes that are absent default to the negative-level
        // colour and white text.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SnackView, 0, 0);

            String content = a.getString(R.styleable.SnackView_snackContent);
            int bgColor = a.getColor(R.styleable.SnackView_snackBackground, getColorByLevel(LEVEL_NEGATIVE));
            int contentTheme = a.getColor(R.styleable.SnackView_snackContentColor, Color.WHITE);

            setContent(content);
            setBackgroundColor(bgColor);
            txt.setTextColor(contentTheme);

            // The TypedArray is handed back to the system once its values are read.
            a.recycle();
        }
    }

    public String getContent() {
        return txt.getText().toString();
    }

    public void setContent(String content) {
        txt.setText(content);
    }

    public void setContentColor(int color) {
        txt.setTextColor(color);
    }

    /**
     * A level outside the switch keeps the initial snack_0 colour, so level 7 looks the same as
     * LEVEL_NEGATIVE.
     */
    public int getColorByLevel(int level) {
        Resources r = getResources();

        int color = r.getColor(R.color.snack_0);

        switch (level) {
            case LEVEL_NEGATIVE:
                color = r.getColor(R.color.snack_0);
                break;

            case LEVEL_NEUTRAL:
                color = r.getColor(R.color.snack_1);
                break;

            case LEVEL_POSITIVE:
                color = r.getColor(R.color.snack_2);
                break;
        }

        return color;
    }

    public void setColorByLevel(int level) {
        if (level < LEVEL_NEGATIVE || level > LEVEL_POSITIVE)
            return;

        // The level colour is applied to the inner rlySnack layout.
        RelativeLayout rly = findViewById(R.id.rlySnack);
        rly.setBackgroundColor(getColorByLevel(level));
    }

    public boolean isAnimating() {
        return animating;
    }

    public void pop() {
        pop(DEFAULT_POP_DURATION, DEFAULT_SHOW_DURATION);
    }

    public void pop(String content) {
        setContent(content);
        pop();
    }

    public void pop(int contentId) {
        String content = getContext().getString(contentId);
        pop(content);
    }

    /**
     * popDuration is each slide's length and showDuration the time held in place; e.g. defaults
     * give a 250 ms drop, 3000 ms hold, 250 ms rise, 3500 ms total.
     */
    public void pop(int popDuration, int showDuration) {
        // Cancels any pop still running, so a new call starts over instead of running two sets at
        // once.
        clearAnimation();
        animating = true;

        // Both slides move the same distance, Utils.toPx(21), first down and then up.
        float yTo = Utils.toPx(21);
        TranslateAnimation pop = new TranslateAnimation(0, 0, 0, yTo);
        TranslateAnimation demise = new TranslateAnimation(0, 0, 0, -yTo);

        pop.setDuration(popDuration);
        demise.setDuration(popDuration);
        // The upward slide waits for the drop plus the hold: 250 + 3000 = 3250 ms with the
        // defaults.
        demise.setStartOffset(popDuration + showDuration);

        // The listener is attached to the upward slide because that is the last part to finish.
        demise.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        // false lets each child keep its own interpolator instead of sharing the set's.
        AnimationSet animSet = new AnimationSet(false);
        animSet.setFillEnabled(true);
        animSet.addAnimation(pop);
        animSet.addAnimation(demise);

        startAnimation(animSet);
    }
}
