/*
 * A playback row for one sound: a play/pause button, a seek bar whose width follows playback, and
 * a label. The label shows the name and length, or the time remaining while playing. setState
 * drives the row: it swaps icons and colours, stops the sound when going idle, and subscribes to
 * seek and stop events when playing. load must come before setState, because setState and the
 * label code read the sound.
 */
package com.garmevia.seen.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmevia.seen.R;
import com.garmevia.seen.maker.media.MakerMediaManager;
import com.garmevia.seen.util.Utils;

public class SoundView extends LinearLayout {
    public static final int STATE_IDLE = -1, STATE_PLAYING = 0, STATE_PAUSED = 1;

    final int dp60 = Utils.toPxInt(60f);
    ImageView img;
    View seekBar;
    TextView txt;
    FrameLayout seekBg;
    MakerMediaManager.SoundFile sound;

    /**
     * Starts at 0, which equals STATE_PLAYING. So the first setState(STATE_IDLE) from load passes
     * the equality check, applies the idle look and calls sound.stop().
     */
    int state;
    int seekWidth;

    public SoundView(Context context) {
        this(context, null);
    }

    public SoundView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Side padding is a fifth of dp60 and vertical padding half of that; if dp60 is 120 px,
        // pad is 24 and pad2 is 12.
        int pad = dp60 / 5;
        int pad2 = pad / 2;
        setPadding(pad, pad2, pad, pad2);

        inflate(context, R.layout.view_sound, this);
        img = findViewById(R.id.imgVsPlayback);
        seekBar = findViewById(R.id.viewVsSeek);
        txt = findViewById(R.id.txtVs);
        seekBg = findViewById(R.id.frmVs);
        // The full seek width is the screen width minus dp60 and both side pads, e.g. 1080 - 120 -
        // 24 - 24 = 912 px.
        seekWidth = getResources().getDisplayMetrics().widthPixels - dp60 - pad - pad;
    }

    public void load(MakerMediaManager.SoundFile sound) {
        // A null sound leaves the row unchanged.
        if (sound == null)
            return;

        // A reused row stops its old sound first; the label is then always the new sound's.
        if (this.sound != null)
            setState(STATE_IDLE);

        this.sound = sound;
        setState(STATE_IDLE);
        resetAfterPlayback();
    }

    public void setState(int state) {
        if (this.state == state)
            return;

        // This stop runs only on a change from PLAYING to IDLE. A change from PLAYING to PAUSED
        // leaves the player running here.
        if (this.state == STATE_PLAYING && state == STATE_IDLE)
            sound.stop();

        this.state = state;
        Context context = getContext();
        img.setImageResource(state == STATE_PLAYING ? R.drawable.ic_pause_white : R.drawable.ic_play_white);
        img.setBackgroundColor(getResources().getColor(state == STATE_IDLE ? R.color.view_sound_b3 : R.color.bottom0));
        seekBg.setBackgroundColor(getResources().getColor(state == STATE_IDLE ? R.color.view_sound_b2 : R.color.chat_player_selected));

        if (state == STATE_PLAYING) {
            sound.subscribe(context, new MakerMediaManager.SoundFile.SeekListener() {
                @Override
                public void onSeek(MediaPlayer mp, int cp) {
                    // Seek updates that arrive after the row went idle are dropped, so they cannot
                    // redraw a reset bar.
                    if (SoundView.this.state == STATE_IDLE)
                        return;

                    // The played fraction sets the bar: 30000 of 90000 ms gives a third of
                    // seekWidth, and the label counts down the remaining 60000 ms.
                    setSeekbarWidth(cp / (float) mp.getDuration());
                    txt.setText("-" + MakerMediaManager.SoundFile.getSimplifiedDuration(mp.getDuration() - cp));
                }

                @Override
                public void onStop() {
                    // When the player stops and the row is not idle, the row becomes PAUSED. The
                    // bar and label are reset in either case.
                    if (SoundView.this.state != STATE_IDLE)
                        setState(STATE_PAUSED);

                    resetAfterPlayback();
                }
            });
        } else if (state == STATE_IDLE) {
            resetAfterPlayback();
            sound.stop();
        }
    }

    public int getState() {
        return state;
    }

    private void resetAfterPlayback() {
        txt.setText(sound.label + " (" + sound.getSimplifiedDuration(getContext()) + ")");
        setSeekbarWidth(0f);
    }

    /**
     * w is a fraction from 0 to 1 of seekWidth, and the result is cut to whole pixels.
     */
    private void setSeekbarWidth(float w) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) seekBar.getLayoutParams();
        lp.width = (int) (w * seekWidth);
        lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
        seekBar.setLayoutParams(lp);
        seekBar.requestLayout();
    }

    public String getFilename() {
        return sound == null ? null : sound.filename;
    }

    public MakerMediaManager.SoundFile getSound() {
        return sound;
    }

    /**
     * Taps on the play button also reach l, with this view as the source. Calling
     * setPlaybackClickListener afterwards replaces that forwarding on the button.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        img.setOnClickListener(v -> {
            if (l != null)
                l.onClick(this);
        });
    }

    public void setPlaybackClickListener(OnClickListener l) {
        img.setOnClickListener(l);
    }
}
