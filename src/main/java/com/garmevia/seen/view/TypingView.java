/*
 * A typing indicator: a profile picture beside a bubble whose three dots bounce in turn. show
 * resets the dots and starts them staggered, and each dot repeats its bounce through a handler
 * delay until hide or clearAnimations resets it. The handler and the persistAnimation flag are
 * static and shared by every instance. So clearing one indicator also cancels the pending bounces
 * and stops the looping of all the others.
 */
package com.garmevia.seen.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garmevia.seen.R;
import com.garmevia.seen.util.Utils;

public class TypingView extends RelativeLayout {
    private ImageView circ1, circ2, circ3;
    private RelativeLayout circContainer;
    private ImageView imgDp;

    /**
     * Both posting and removing go through this one handler, which is how clearAnimations reaches
     * every scheduled bounce.
     */
    private static Handler handler = new Handler();
    private static boolean persistAnimation;

    public TypingView(Context context) {
        super(context);
        init();
    }

    public TypingView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public TypingView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.typing, this);

        circContainer = findViewById(R.id.rlyTypingContainer);
        imgDp = findViewById(R.id.imgTypingDp);
        circ1 = findViewById(R.id.imgTypingC1);
        circ2 = findViewById(R.id.imgTypingC2);
        circ3 = findViewById(R.id.imgTypingC3);

        // Starts hidden with the dots at rest.
        hide();
    }

    public void loadBitmap(Resources resources, Bitmap bmp) {
        // A null picture falls back to the default one.
        if (bmp == null)
            imgDp.setImageResource(R.drawable.default_dp);
        else
            imgDp.setImageDrawable(Utils.toCircle(resources, bmp));
    }

    public void loadDrawable(Drawable drawable) {
        if (drawable == null) imgDp.setImageResource(R.drawable.default_dp);
        else imgDp.setImageDrawable(drawable);
    }

    public void show() {
        setVisibility(VISIBLE);
        clearAnimations(circ1, circ2, circ3);
        animateCircle(circ1);
        // The 200 ms steps stagger the three dots into a wave. They go through the shared handler,
        // so clearAnimations cancels them and no dot starts after hide().
        handler.postDelayed(() -> animateCircle(circ2), 200);
        handler.postDelayed(() -> animateCircle(circ3), 400);
    }

    public void hide() {
        setVisibility(GONE);
        clearAnimations(circ1, circ2, circ3);
    }

    public void setRealTalkMode(boolean realTalk) {
        circContainer.setBackgroundResource(realTalk ? R.drawable.rcx_real_talk : R.drawable.rcm_single);
    }

    public static void animateCircle(View view) {
        animateCircle(view, false);
    }

    public static void animateCircle(final View v, boolean fromLoop) {
        // Only a fresh start sets the flag; repeats from the loop keep whatever clearAnimations
        // left, so a cleared loop stays stopped.
        if (!fromLoop)
            persistAnimation = true;
        if (handler == null)
            handler = new Handler();

        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float f, Transformation t) {
                boolean loop = false;
                float growFactor;
                // The dot rises for the first half and falls for the second. At f = 0.25,
                // growFactor is 0.5 and the bottom margin is (int)(0.5 * 7) + 2 = 5; the range is
                // 2 at rest to 9 at the top.
                if (f <= 0.5f) {
                    growFactor = f * 2;
                } else {
                    growFactor = (1 - f) * 2;
                    // circle is back at rest: schedule the next bounce
                    if (growFactor == 0)
                        loop = true;
                }

                // The cast requires each dot to sit in a RelativeLayout; any other parent makes it
                // throw ClassCastException.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                params.bottomMargin = (int) (growFactor * 7) + 2;
                v.setLayoutParams(params);

                if (loop && persistAnimation)
                    handler.postDelayed(() -> animateCircle(v, true), 1500);
            }
        };

        anim.setDuration(500);
        anim.setFillBefore(true);
        v.startAnimation(anim);
    }

    public static void clearAnimations(View... views) {
        persistAnimation = false;
        // A null token removes every callback and message on the handler, including other
        // indicators' loop repeats.
        handler.removeCallbacksAndMessages(null);

        for (View v : views) {
            v.clearAnimation();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
            // Puts each dot back to its rest margin of 2 so a cancelled bounce doesn't leave it
            // raised.
            params.bottomMargin = 2;
            v.setLayoutParams(params);
        }
    }
}
