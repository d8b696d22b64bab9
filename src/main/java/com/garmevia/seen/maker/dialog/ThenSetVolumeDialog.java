package com.garmevia.seen.maker.dialog;

import android.view.View;

import com.garmevia.seen.maker.MakerActionActivity;
import com.garmevia.seen.maker.MakerActionManager;
import com.garmevia.seen.maker.media.MakerMediaManager;

public class ThenSetVolumeDialog extends ThenPlaySoundDialog {
    public ThenSetVolumeDialog(MakerActionActivity act, int iteIndex, int index) {
        super(act, iteIndex, index);
    }

    @Override
    protected void init(String action) {
        String[] arr = action.split(",");
        sound = MakerMediaManager.getSound(arr[1]);
        // The third field must be an integer, or Integer.valueOf throws.
        setVolume(Integer.valueOf(arr[2]));
    }

    @Override
    protected String build() {
        String msg = super.build();

        // cbxLoop exists only after super.build has run, so it can be hidden only after that call.
        cbxLoop.setVisibility(View.GONE);

        return msg;
    }

    @Override
    public void onEnter() {
        apply(MakerActionManager.join("SET_VOLUME", sound.filename, "" + vol));
    }
}
