package com.garmevia.seen.maker.dialog;

import com.garmevia.seen.maker.MakerActionActivity;
import com.garmevia.seen.maker.MakerActionManager;

public class ThenStopSoundDialog extends ThenPauseSoundDialog {
    public ThenStopSoundDialog(MakerActionActivity act, int iteIndex, int index) {
        super(act, iteIndex, index);
    }

    @Override
    protected String build() {
        String msg = super.build();

        // setTitle depends on the dialog that super.build creates, so it must follow that call.
        dialog.setTitle("Stop Sound");

        return msg;
    }

    @Override
    protected void onEnter() {
        apply(MakerActionManager.join("STOP_SOUND", sound.filename));
    }
}
