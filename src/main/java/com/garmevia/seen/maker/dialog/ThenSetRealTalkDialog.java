package com.garmevia.seen.maker.dialog;

import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerActionActivity;
import com.garmevia.seen.maker.MakerActionManager;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.view.MakerPhotoView;

public class ThenSetRealTalkDialog extends ActionPhotoDialog {
    /**
     * scaleType holds only "stretch" or "fit", and it defaults to "stretch" when init does not
     * run.
     */
    private String bgFilename, scaleType = "stretch";
    private boolean enabled;

    private CheckBox cbxEnabled, cbxStretch;

    public ThenSetRealTalkDialog(MakerActionActivity act, int iteIndex, int index) {
        super(act, iteIndex, index);
    }

    @Override
    protected void init(String action) {
        // At least four comma-separated fields are expected; for example,
        // "SET_REAL_TALK,1,bg.png,fit" gives enabled true, bgFilename "bg.png" and scaleType
        // "fit". With fewer fields the array access throws.
        String[] arr = action.split(",");

        enabled = arr[1].equals("1");
        bgFilename = arr[2];

        scaleType = arr[3];

        // Any other mode, such as "center", is replaced by "stretch", which keeps the single
        // stretch checkbox able to represent the value.
        if (!scaleType.equals("stretch") && !scaleType.equals("fit"))
            scaleType = "stretch";
    }

    @Override
    protected String build() {
        super.build();

        int pad = Utils.toPxInt(30);

        LinearLayout ly = new LinearLayout(act);
        LinearLayout.inflate(act, R.layout.sdlg_set_real_talk, ly);
        ly.setOrientation(LinearLayout.VERTICAL);
        ly.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ly.setPadding(pad, 0, pad, 0);

        // Children are taken by position, so the layout must keep the enabled checkbox, the
        // stretch checkbox and the photo view as its first three children, in that order.
        cbxEnabled = (CheckBox) ly.getChildAt(0);
        cbxStretch = (CheckBox) ly.getChildAt(1);
        makerPhoto = (MakerPhotoView) ly.getChildAt(2);

        // The media tag is set before init so that the photo view loads the current background
        // with the tag already in place.
        makerPhoto.intentMediaTags = " rt_bg";
        makerPhoto.init(act, bgFilename, null);

        cbxEnabled.setChecked(enabled);
        cbxStretch.setChecked(scaleType.equals("stretch"));

        dialog = new MaterialDialog.Builder(act)
                .title("Set Real Talk Mode")
                .customView(ly, false)
                .positiveText(R.string.dlgDone)
                .negativeText(R.string.dlgCancel)
                .onPositive((dialog, which) -> {
                    enabled = cbxEnabled.isChecked();
                    // An unchecked stretch box is saved as "fit".
                    scaleType = cbxStretch.isChecked() ? "stretch" : "fit";
                    String filename = makerPhoto.getFilename();

                    apply(MakerActionManager.join(
                            "SET_REAL_TALK",
                            enabled ? "1" : "0", filename, scaleType));
                })
                .build();

        return null;
    }
}
