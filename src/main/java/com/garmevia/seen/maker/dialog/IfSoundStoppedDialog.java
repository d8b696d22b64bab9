/*
 * Reuses ThenPauseSoundDialog's sound picker for the IF sound-stopped statement: it retitles the
 * built dialog and, on confirm, joins SOUND_STOPPED with the chosen sound's filename.
 */
package com.garmevia.seen.maker.dialog;

import com.garmevia.seen.maker.MakerActionActivity;
import com.garmevia.seen.maker.MakerActionManager;

public class IfSoundStoppedDialog extends ThenPauseSoundDialog
{
    public IfSoundStoppedDialog(MakerActionActivity act, int index)
    {
        super(act, 0, index);
    }

    @Override
    protected String build()
    {
        String s = super.build();
        // Relies on super.build() having assigned dialog.
        dialog.setTitle("Sound Stopped");
        return s;
    }

    @Override
    protected void onEnter()
    {
        apply(MakerActionManager.join("SOUND_STOPPED", sound.filename));
    }

}
