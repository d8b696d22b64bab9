/*
 * Adds a photo choice to the statement dialog: setPhoto loads the id into makerPhoto, which must
 * already be assigned, and then caches the view's PhotoFile, so getPhoto returns the result of the
 * last load.
 */
package com.garmevia.seen.maker.dialog;

import com.garmevia.seen.maker.MakerActionActivity;
import com.garmevia.seen.maker.media.MakerMediaManager;
import com.garmevia.seen.view.MakerPhotoView;

public class ActionPhotoDialog extends ActionDialog
{
    protected MakerPhotoView makerPhoto;
    protected MakerMediaManager.PhotoFile photo;

    protected ActionPhotoDialog(MakerActionActivity activity, int iteIndex, int index)
    {
        super(activity, iteIndex, index);
    }

    public MakerMediaManager.PhotoFile getPhoto() { return photo; }
    public void setPhoto(String id)
    {
        makerPhoto.load(id);
        photo = makerPhoto.getPhoto();
    }
}
