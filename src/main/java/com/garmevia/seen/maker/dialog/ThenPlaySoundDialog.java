/*
 * Edits a PLAY_SOUND statement made of a filename, a loop flag and a volume. init parses these
 * before any view exists. build inflates a layout and reads its views by child position. The
 * volume slider keeps the vol field, the label, the sound view and any loaded sound in step. Done
 * copies the loop checkbox into loop and saves through onEnter.
 */
package com.garmevia.seen.maker.dialog;

import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerActionActivity;
import com.garmevia.seen.maker.MakerActionManager;
import com.garmevia.seen.maker.media.MakerMediaManager;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.view.MakerSoundView;

public class ThenPlaySoundDialog extends ActionSoundDialog {
    protected boolean loop;
    /**
     * Volume as a percent from 0 to 100; it stays at 100 until init or the slider changes it.
     */
    protected int vol = 100;
    protected CheckBox cbxLoop;
    protected TextView txtVol;
    protected CrystalSeekbar seekVol;

    public ThenPlaySoundDialog(MakerActionActivity act, int iteIndex, int index) {
        super(act, iteIndex, index);
    }

    @Override
    protected void init(String statement) {
        String[] t = statement.split(",");
        sound = MakerMediaManager.getSound(t[1]);
        loop = t[2].equals("1");
        // setVolume clamps, so a stored volume of 150 loads as 100.
        setVolume(Integer.valueOf(t[3]));
    }

    @Override
    protected String build() {
        super.build();
        int pad = Utils.toPxInt(30);

        LinearLayout lly = new LinearLayout(act);
        lly.inflate(act, R.layout.sdlg_play_sound, lly);
        lly.setOrientation(LinearLayout.VERTICAL);
        lly.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        lly.setPadding(pad, 0, pad, 0);

        // Children are taken by index, so this order must match the sdlg_play_sound layout: sound
        // view, slider, label, checkbox.
        makerSound = (MakerSoundView) lly.getChildAt(0);
        seekVol = (CrystalSeekbar) lly.getChildAt(1);
        txtVol = (TextView) lly.getChildAt(2);
        cbxLoop = (CheckBox) lly.getChildAt(3);

        makerSound.init(act, sound == null ? null : sound.filename, null);
        // Called again now that makerSound and txtVol exist, so the value parsed in init reaches
        // the view and the label.
        setVolume(vol);
        cbxLoop.setChecked(loop);

        seekVol.setMinStartValue(vol).apply();
        // The percent is turned into a 0 to 1 fraction for playback; for example, 75 gives 0.75.
        seekVol.setOnSeekbarChangeListener(number -> {
            setVolume(number.intValue());
            MakerMediaManager.SoundFile f = getSound();
            if (f != null)
                f.setVolume(number.intValue() / 100f);
        });

        this.dialog = new MaterialDialog.Builder(act)
                .title("Play Sound")
                .customView(lly, false)
                .positiveText(R.string.dlgDone)
                .onPositive((d, a) -> {
                    sound = makerSound.getSound();
                    if (sound != null) {
                        // The loop flag is taken from the checkbox only at Done, not as it is
                        // toggled.
                        loop = cbxLoop.isChecked();
                        onEnter();
                    }
                    makerSound.dispose();
                })
                .dismissListener(dialog1 -> makerSound.dispose())
                .cancelListener(dialog1 -> makerSound.dispose())
                .build();

        return null;
    }

    /**
     * Clamps to the range 0 to 100, so -5 becomes 0; the null checks let init call this before
     * build has made the views.
     */
    protected void setVolume(int vol) {
        if (vol < 0) vol = 0;
        else if (vol > 100) vol = 100;
        this.vol = vol;
        if (makerSound != null) makerSound.vol = vol / 100f;
        if (txtVol != null) txtVol.setText("Volume: " + vol);
    }

    public void onEnter() {
        apply(
                MakerActionManager.join("PLAY_SOUND",
                        sound.filename,
                        loop ? "1" : "0",
                        vol + ""
                )
        );
    }
}
