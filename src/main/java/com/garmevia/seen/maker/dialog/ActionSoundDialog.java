/*
 * Adds a sound choice to the statement dialog: setSound loads the id into makerSound, which must
 * already be assigned, and then caches the view's SoundFile, so getSound returns the result of the
 * last load.
 */
package com.garmevia.seen.maker.dialog;

import com.garmevia.seen.maker.MakerActionActivity;
import com.garmevia.seen.maker.media.MakerMediaManager;
import com.garmevia.seen.view.MakerSoundView;

public class ActionSoundDialog extends ActionDialog
{
    protected MakerSoundView makerSound;
    protected MakerMediaManager.SoundFile sound;

    protected ActionSoundDialog(MakerActionActivity act, int iteIndex, int index)
    {
        super(act, iteIndex, index);
    }

    public MakerMediaManager.SoundFile getSound() { return sound; }
    public void setSound(String id)
    {
        makerSound.load(id);
        sound = makerSound.getSound();
    }
}
