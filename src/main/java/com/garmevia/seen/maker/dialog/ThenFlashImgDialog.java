package com.garmevia.seen.maker.dialog;

import com.garmevia.seen.maker.MakerActionActivity;

/**
 * Reuses the ThenRtSetBgDialog image and duration dialog for a FLASH_IMG statement, changing its
 * title and its duration hint.
 */
public class ThenFlashImgDialog extends ThenRtSetBgDialog {
    public ThenFlashImgDialog(MakerActionActivity activity, int iteIndex, int index) {
        super(activity, iteIndex, index);
    }

    protected String build() {
        String result = super.build();
        dialog.setTitle("Flash Image");
        etxDur.setHint("Flash duration (in ms)");
        return result;
    }

    @Override
    protected void onEnter(String fpath) {
        // With no image chosen, as either null or the text "null", nothing is applied.
        if (fpath == null || fpath.equals("null")) return;
        apply("FLASH_IMG," + totalDur + "," + fpath);
    }
}
