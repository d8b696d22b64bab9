/*
 * Edits a PAUSE_SOUND statement that names one sound file: init looks the sound up by its
 * filename, build shows it in a MakerSoundView, and Done writes the filename back through onEnter.
 */
package com.garmevia.seen.maker.dialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerActionActivity;
import com.garmevia.seen.maker.MakerActionManager;
import com.garmevia.seen.maker.media.MakerMediaManager;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.view.MakerSoundView;

public class ThenPauseSoundDialog extends ActionSoundDialog {
    public ThenPauseSoundDialog(MakerActionActivity act, int iteIndex, int index) {
        super(act, iteIndex, index);
    }

    @Override
    protected void init(String statement) {
        // The filename is the field right after the action name; getSound may give null here,
        // which build and Done both handle.
        sound = MakerMediaManager.getSound(statement.split(",")[1]);
    }

    @Override
    protected String build() {
        super.build();
        int pad = Utils.toPxInt(30);

        makerSound = new MakerSoundView(act);
        // A null filename is passed when no sound is loaded.
        makerSound.init(act, sound == null ? null : sound.filename, null);
        makerSound.setPadding(pad, 0, pad, 0);

        this.dialog = new MaterialDialog.Builder(act)
                .title("Pause Sound")
                .customView(makerSound, false)
                .positiveText(R.string.dlgDone)
                .onPositive((d, a) -> {
                    // Nothing is written while no sound is set. The sound view is released here,
                    // and the cancel and dismiss listeners release it on the other ways out of the
                    // dialog.
                    sound = makerSound.getSound();
                    if (sound != null) onEnter();
                    makerSound.dispose();
                })
                .cancelListener(dialog1 -> makerSound.dispose())
                .dismissListener(dialog1 -> makerSound.dispose())
                .build();

        return null;
    }

    protected void onEnter() {
        apply(MakerActionManager.join("PAUSE_SOUND", sound.filename));
    }
}
