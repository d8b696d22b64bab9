/*
 * A single row for choosing, previewing and removing one sound clip. The left icon opens the media
 * screen for a result under REQ_CODE when no sound is set and toggles playback otherwise; the host
 * activity passes the chosen filename back through load. Delete recycles the current sound and
 * reloads empty. init must run before a tap, since the picker launch uses the stored activity.
 */
package com.garmevia.seen.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmevia.seen.R;
import com.garmevia.seen.maker.media.MakerMediaActivity;
import com.garmevia.seen.maker.media.MakerMediaManager;
import com.garmevia.seen.util.Utils;

public class MakerSoundView extends LinearLayout {

    private MakerMediaManager.SoundFile sound;
    /**
     * Volume applied each time playback starts.
     */
    public float vol = 1f;

    public static final int REQ_CODE = 2935;

    private Activity activity;

    private boolean playing = false;

    private ImageView img;
    private TextView txt;
    private ImageView imgDel;

    private OnLoadSoundListener listener;

    public MakerSoundView(Context context) {
        this(context, null);
    }

    public MakerSoundView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.view_maker_sound, this);
        setOrientation(HORIZONTAL);
        setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, Utils.toPxInt(50f)));

        // Children are taken by position from the inflated layout: play icon, label, delete icon.
        img = (ImageView) getChildAt(0);
        txt = (TextView) getChildAt(1);
        imgDel = (ImageView) getChildAt(2);

        img.setOnClickListener(v -> {
            if (sound == null) {
                Intent intent = new Intent(activity, MakerMediaActivity.class);
                intent.putExtra("mode", 1);
                activity.startActivityForResult(intent, REQ_CODE);
            }
            else {
                togglePlay();
            }
        });

        imgDel.setOnClickListener(v -> {
            dispose();
            load(null);
        });
    }

    public void init(Activity activity, String filename, OnLoadSoundListener listener) {
        this.activity = activity;
        this.listener = listener;
        load(filename);
    }

    /**
     * Resets the playing flag and icon for the new sound and reports it, or null, to the listener.
     */
    public void load(String filename) {
        if (filename == null)
            sound = null;
        else
            sound = MakerMediaManager.getSound(filename);

        playing = false;
        img.setImageResource(sound == null ? R.drawable.maker_plus_default : R.drawable.ic_play_white);
        imgDel.setVisibility(sound == null ? INVISIBLE : VISIBLE);
        txt.setText(sound == null ? "No sound selected" : sound.label);

        if (listener != null)
            listener.onLoad(sound);
    }

    public MakerMediaManager.SoundFile getSound() {
        return sound;
    }

    public abstract static class OnLoadSoundListener {
        /**
         * The constructor and onLoad are package-private, so listeners can only be subclasses in
         * this package.
         */
        OnLoadSoundListener() {}

        abstract void onLoad(MakerMediaManager.SoundFile sound);
    }

    /**
     * The playing flag flips after the start or stop call; starting also sets the volume and
     * subscribes for the end of playback.
     */
    public void togglePlay() {
        if (playing) {
            sound.stop();
        }
        else {
            sound.play(activity);
            sound.setVolume(vol);
            sound.subscribe(activity, new MakerMediaManager.SoundFile.SeekListener() {
                @Override
                public void onSeek(MediaPlayer player, int position) {
                }

                @Override
                public void onStop() {
                    // When playback ends by itself while still marked playing, toggling back
                    // resets the flag and restores the play icon.
                    if (MakerSoundView.this.playing) MakerSoundView.this.togglePlay();
                }
            });
        }

        playing = !playing;
        img.setImageResource(playing ? R.drawable.ic_stop_white : R.drawable.ic_play_white);
    }

    public void dispose() {
        if (sound != null)
            sound.recycle();
    }
}
