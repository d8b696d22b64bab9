/*
 * Full-cover overlay with three states. Loading shows a book loading animation over a partly
 * transparent white background. Error shows opaque near-white with the message plus a
 * tap-to-refresh line, and a tap runs the refresh runnable. Hidden removes the overlay. All three
 * constructors inflate the same layout through init, and the animation is started once there;
 * afterwards show only toggles views and the click listener.
 */
package com.garmevia.seen.net;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.garmevia.seen.R;
import com.victor.loading.book.BookLoading;

public class WorldOverlayView extends RelativeLayout {
    private BookLoading progBar;
    private TextView txtError;
    private LinearLayout llyError;
    /**
     * Read when the overlay is tapped, so it may be set before or after show with an error.
     */
    private Runnable onRefresh;

    public WorldOverlayView(Context context) {
        super(context);
        init();
    }

    public WorldOverlayView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WorldOverlayView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_world_overlay, this);

        progBar = findViewById(R.id.progressWov);
        llyError = findViewById(R.id.llyWov);
        txtError = findViewById(R.id.txtErrorWov);

        // Started once for the view's lifetime. Later states only change its visibility.
        progBar.start();
    }

    public void setOnRefreshListener(Runnable runnable) {
        this.onRefresh = runnable;
    }

    public void show(boolean b) {
        show(b, null);
    }

    /**
     * Example: show(true, "Offline") gives the error layout with "Offline", a blank line and the
     * refresh string, and makes the view clickable. show(true) gives the loading layout and clears
     * clicks. show(false) hides the view and clears clicks.
     */
    public void show(boolean b, String error) {
        if (b) {
            if (error != null) {
                txtError.setText(error + "\n\n" + getContext().getString(R.string.wov_tap_refresh));

                setOnClickListener(v -> {
                    if (onRefresh != null)
                        onRefresh.run();
                });

                llyError.setVisibility(VISIBLE);
                progBar.setVisibility(GONE);
                // The error state is opaque, while the loading state's "#ccffffff" carries an
                // alpha byte of cc, so content shows through faintly.
                setBackgroundColor(Color.parseColor("#fafafa"));
            }
            else {
                setOnClickListener(null);
                llyError.setVisibility(GONE);
                progBar.setVisibility(VISIBLE);
                setBackgroundColor(Color.parseColor("#ccffffff"));
            }
        } else {
            // Hiding leaves the inner error and progress views as they were. The next show(true)
            // sets them again.
            setOnClickListener(null);
        }

        setVisibility(b ? VISIBLE : GONE);
    }

    /**
     * Checks only the progress view, not the overlay's own visibility. After show(true) followed
     * by show(false), it still returns true.
     */
    public boolean isLoading() {
        return progBar.getVisibility() == VISIBLE;
    }
}
