/*
 * Edits an RT_SET_BG statement made of a duration and a background photo. init reads both. build
 * inflates a layout and takes the photo view and the duration field by child position. Done clamps
 * the duration and writes the statement through onEnter.
 */
package com.garmevia.seen.maker.dialog;

import android.widget.EditText;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerActionActivity;
import com.garmevia.seen.maker.media.MakerMediaManager;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.view.MakerPhotoView;
import com.garmevia.seen.xml.Chapter;

public class ThenRtSetBgDialog extends ActionPhotoDialog {
    public static final int MAX_DUR = 9999;
    protected int totalDur = 0;
    protected EditText etxDur;

    public ThenRtSetBgDialog(MakerActionActivity act, int iteIndex, int index) {
        super(act, iteIndex, index);
    }

    @Override
    protected void init(String statement) {
        String[] t = statement.split(",");
        // The duration is the field after the action name; the photo is looked up from what
        // Chapter.sget returns for index 2 and may be null.
        totalDur = Integer.valueOf(t[1]);
        photo = MakerMediaManager.getPhoto(Chapter.sget(statement, 2));
    }

    @Override
    protected String build() {
        super.build();
        int pad = Utils.toPxInt(30);

        LinearLayout lly = new LinearLayout(act);
        lly.inflate(act, R.layout.sdlg_rt_set_bg, lly);
        lly.setOrientation(LinearLayout.VERTICAL);
        lly.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        lly.setPadding(pad, 0, pad, 0);

        // This order must match the sdlg_rt_set_bg layout: photo view first, duration field
        // second.
        makerPhoto = (MakerPhotoView) lly.getChildAt(0);
        etxDur = (EditText) lly.getChildAt(1);
        // A duration of 0 leaves the field empty.
        if (totalDur > 0)
            etxDur.setText(String.valueOf(totalDur));
        makerPhoto.intentMediaTags = " rt_bg";
        makerPhoto.init(act, photo == null ? null : photo.filename, null);

        this.dialog = new MaterialDialog.Builder(act)
                .title("Set Real Talk Background")
                .customView(lly, false)
                .positiveText(R.string.dlgDone)
                .negativeText(R.string.dlgCancel)
                .onPositive((d, a) -> {
                    // An empty field keeps the loaded totalDur. Then 0 or less becomes 1000 and
                    // anything over MAX_DUR becomes 9999, so an empty field on a statement loaded
                    // with 0 saves 1000, and "12000" saves 9999.
                    if (etxDur.length() > 0)
                        totalDur = Integer.valueOf(etxDur.getText().toString());
                    if (totalDur <= 0)
                        totalDur = 1000;
                    else if (totalDur > MAX_DUR)
                        totalDur = MAX_DUR;
                    // With no photo, the literal text "null" is stored as the filename. The view
                    // holds the choice, since its clear button empties it.
                    photo = makerPhoto.getPhoto();
                    onEnter(photo != null ? photo.filename : "null");
                })
                .build();

        return null;
    }

    protected void onEnter(String filename) {
        // The fields are the duration then the filename, the order in which init reads them back.
        apply("RT_SET_BG," + totalDur + "," + filename);
    }
}
